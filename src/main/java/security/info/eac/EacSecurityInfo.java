/*
 * Shared base for EAC security info structures: it holds the object identifiers used to classify
 * them, writes any subclass as DER, and turns an ASN.1 sequence into the matching subclass.
 * Parsing reads a SEQUENCE of an OID, a required element and an optional third element, then tests
 * the OID against each supported kind in a fixed order, and the first match builds the object.
 * Encoding depends on each subclass's toAsn1Primitive.
 */
package security.info.eac;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.eac.EACObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import security.info.KeyUtil;

/**
 * Security info object identifiers for EAC, and decoding of security info structures.
 */
public abstract class EacSecurityInfo extends AbstractSecurityInfo {

	/**
	 * Logs warnings for unsupported identifiers and for parse failures.
	 */
	private static final Logger log = Logger.getLogger("org.jmrtd");
	
	/** Object identifier indicating a Diffie-Hellman public key. */
	public static final String dhPublicKeyOid = EACObjectIdentifiers.id_PK_DH.getId();
	
	/** Object identifier indicating an ECDH public key. */
	public static final String ecdhPublicKeyOid = EACObjectIdentifiers.id_PK_ECDH.getId();

	/** Object identifier indicating chip authentication with Diffie-Hellman. */
	public static final String dhChipAuthOid = EACObjectIdentifiers.id_CA_DH_3DES_CBC_CBC.getId();
	
	/** Object identifier indicating chip authentication with ECDH. */
	public static final String ecdhChipAuthOid = EACObjectIdentifiers.id_CA_ECDH_3DES_CBC_CBC.getId();

	/** Object identifier indicating terminal authentication. */
	public static final String terminalAuthOid = EACObjectIdentifiers.id_TA.getId();

	/** Object identifier indicating terminal authentication with RSA. */
	public static final String terminalAuthRsaOid = EACObjectIdentifiers.id_TA_RSA.getId();
	/**
	 * RSA terminal authentication variants, split by padding (PKCS#1 v1.5 or PSS) and by hash.
	 */
	public static final String terminalAuthRsaSha1Oid = EACObjectIdentifiers.id_TA_RSA_v1_5_SHA_1.getId();
	public static final String terminalAuthRsaSha256Oid = EACObjectIdentifiers.id_TA_RSA_v1_5_SHA_256.getId();
	public static final String terminalAuthRsaPssSha1Oid = EACObjectIdentifiers.id_TA_RSA_PSS_SHA_1.getId();
	public static final String terminalAuthRsaPssSha256Oid = EACObjectIdentifiers.id_TA_RSA_PSS_SHA_256.getId();

	/** Object identifier indicating terminal authentication with ECDSA. */
	public static final String terminalAuthEcdsaOid = EACObjectIdentifiers.id_TA_ECDSA.getId();
	/**
	 * ECDSA terminal authentication variants, split by hash.
	 */
	public static final String terminalAuthEcdsaSha1Oid = EACObjectIdentifiers.id_TA_ECDSA_SHA_1.getId();
	public static final String terminalAuthEcdsaSha224Oid = EACObjectIdentifiers.id_TA_ECDSA_SHA_224.getId();
	public static final String terminalAuthEcdsaSha256Oid = EACObjectIdentifiers.id_TA_ECDSA_SHA_256.getId();
	
	/**
	 * X9.62 identifiers for the public key type arc and for an EC public key.
	 */
	public static final String publicKeyTypeOid = X9ObjectIdentifiers.id_publicKeyType.getId();
	public static final String ecPublicKeyOid = X9ObjectIdentifiers.id_ecPublicKey.getId();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void encode(OutputStream outputStream) throws IOException {
		// Throws IOException before anything is written when the primitive or its DER bytes are
		// null, so on failure the stream receives nothing from this call.
		ASN1Primitive asn1 = toAsn1Primitive();
		if (asn1 == null) {
			throw new IOException("Could not decode from DER.");
		}
		byte[] encodedBytes = asn1.getEncoded(ASN1Encoding.DER);
		if (encodedBytes == null) {
			throw new IOException("Could not decode from DER.");
		}
		outputStream.write(encodedBytes);
	}
	
	/**
	 * Decodes a security info structure.
	 * The resulting object is an instance of one of the subclasses,
	 * or {@code null} for an unsupported object identifier.
	 * 
	 * @param object ASN.1 object representation
	 * 
	 * @return the decoded security info
	 */
	public static EacSecurityInfo parse(ASN1Primitive object) {
		try {
			ASN1Sequence sequence = (ASN1Sequence)object;
			ASN1ObjectIdentifier objectIdentifier = (ASN1ObjectIdentifier)sequence.getObjectAt(0);
			String oid = objectIdentifier.getId();
			ASN1Primitive requiredData = sequence.getObjectAt(1).toASN1Primitive();
			// The third element is read only when the sequence holds exactly three; fewer than two
			// elements fail on index access and end in the catch below.
			ASN1Primitive optionalData = sequence.size() == 3 ? sequence.getObjectAt(2).toASN1Primitive() : null;

			// This starting value stays in place unless the chip authentication branch assigns a
			// new one.
			int keyId = PaceInfo.VERSION;
			// This identifier is matched literally and read as PaceInfo data: an integer version
			// plus an optional parameter OID.
			if ("2.23.136.1.1.5".equals(oid)) {
				int version = ((ASN1Integer)requiredData).getValue().intValue();
				if (optionalData == null) {
					return new PaceInfo(oid, version, null);
				}
				String parameterId = ((ASN1ObjectIdentifier)optionalData).getId();
				return new PaceInfo(oid, version, parameterId);
			}
			
			// The required element is a SubjectPublicKeyInfo that KeyUtil turns into a key; the
			// optional integer becomes the key id as a BigInteger.
			if (PublicKeyInfo.isOid(oid)) {
				SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(requiredData);
				if (optionalData == null) {
					return new PublicKeyInfo(oid, KeyUtil.fromSubjectPublicKeyInfo(subjectPublicKeyInfo), null);
				}
				BigInteger keyId_ = ((ASN1Integer)optionalData).getValue();
				return new PublicKeyInfo(oid, KeyUtil.fromSubjectPublicKeyInfo(subjectPublicKeyInfo), keyId_);
			}
			
			if (KeyIdInfo.isOid(oid)) {
				int version = ((ASN1Integer)requiredData).getValue().intValue();
				if (optionalData == null) {
					return new KeyIdInfo(oid, version, null);
				}
				BigInteger keyId_ = ((ASN1Integer)optionalData).getValue();
				return new KeyIdInfo(oid, version, keyId_);
			}
			
			int version = TerminalAuthInfo.VERSION;
			// Only the exact terminalAuthOid matches here, not the RSA or ECDSA variants above;
			// the optional element must be a sequence of certificate descriptions.
			if (terminalAuthOid.equals(oid)) {
				version = ((ASN1Integer)requiredData).getValue().intValue();
				if (optionalData == null) {
					return new TerminalAuthInfo(oid, version, null);
				}
				ASN1Sequence certificateDescriptions = (ASN1Sequence)optionalData;
				return new TerminalAuthInfo(oid, version, certificateDescriptions);
			}
			
			if (ChipAuthInfo.isOid(oid)) {
				version = ((ASN1Integer)requiredData).getValue().intValue();
				// A missing key id becomes -1, passed on as BigInteger.valueOf(-1); a present one
				// goes through intValue, which keeps only the low 32 bits of larger values.
				keyId = -1;
				if (optionalData != null) {
					keyId = ((ASN1Integer)optionalData).getValue().intValue();
				}
				return new ChipAuthInfo(oid, version, BigInteger.valueOf(keyId));
			}
			
			if (AuthAlgorithmInfo.isOid(oid)) {
				// The required element is the key agreement AlgorithmIdentifier; an optional
				// integer is passed on as keyHash, otherwise null.
				AlgorithmIdentifier keyAgreementAlgorithm = AlgorithmIdentifier.getInstance(requiredData);
				if (optionalData != null) {
					BigInteger keyHash = ((ASN1Integer)optionalData).getValue();
					return new AuthAlgorithmInfo(oid, keyAgreementAlgorithm, keyHash);
				}
				return new AuthAlgorithmInfo(oid, keyAgreementAlgorithm, null);
			}
			
			log.warning("Unsupported SecurityInfo, oid = " + oid);
			return null;
		} catch (Exception e) {
			// Any cast, index or conversion failure above ends here, logged with its cause and
			// rethrown as IllegalArgumentException without that cause attached.
			log.log(Level.WARNING, "Unexpected exception", e);
			throw new IllegalArgumentException("Malformed input stream.");
		}
	}

	/**
	 * Returns the ASN.1 representation of this security info.
	 * 
	 * @return the ASN.1 primitive
	 */
	@Deprecated
	public abstract ASN1Primitive toAsn1Primitive();
}
