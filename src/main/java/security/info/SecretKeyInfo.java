package security.info;

import java.io.Serializable;
import java.security.spec.KeySpec;

/**
 * A serializable key specification that exposes the raw key bytes.
 */
public interface SecretKeyInfo extends Serializable, KeySpec {
	
	/**
	 * Returns the (binary) key.
	 *
	 * @return a byte array with the key value
	 */
	public byte[] getKey();
}
