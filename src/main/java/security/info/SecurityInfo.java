package security.info;

/**
 * Marker interface for security info structures.
 */
 public interface SecurityInfo {
}
