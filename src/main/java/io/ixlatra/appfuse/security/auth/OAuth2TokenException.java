/*
 * Carries an OAuth2 error code and an HTTP status alongside the message, which getDescription
 * returns as the error description. The static factories fix the code and status for each failure
 * case.
 */
package io.ixlatra.appfuse.security.auth;

/** Machine-token protocol failure carrying an OAuth2 error code and HTTP status. */
public class OAuth2TokenException extends RuntimeException {
  private final String error;
  private final int status;

  public OAuth2TokenException(String error, int status, String description) {
    super(description);
    this.error = error;
    this.status = status;
  }

  public OAuth2TokenException(String error, int status, String description, Throwable cause) {
    super(description, cause);
    this.error = error;
    this.status = status;
  }

  public String getError() {
    return error;
  }

  public int getStatus() {
    return status;
  }

  public String getDescription() {
    return getMessage();
  }

  /**
   * Request-shape problems map to 400, a failed client check to 401 and throttling to 429.
   */
  public static OAuth2TokenException invalidRequest(String description) {
    return new OAuth2TokenException("invalid_request", 400, description);
  }

  /**
   * The fixed descriptions state that this endpoint takes only the client_credentials grant and no
   * scope.
   */
  public static OAuth2TokenException unsupportedGrantType() {
    return new OAuth2TokenException(
        "unsupported_grant_type", 400, "Only client_credentials is supported");
  }

  public static OAuth2TokenException invalidScope() {
    return new OAuth2TokenException(
        "invalid_scope", 400, "The scope parameter is not supported by this endpoint");
  }

  public static OAuth2TokenException invalidClient(String description) {
    return new OAuth2TokenException("invalid_client", 401, description);
  }

  /**
   * Same code and status as the single-argument form, but keeps the underlying failure chained as
   * the cause.
   */
  public static OAuth2TokenException invalidClient(String description, Throwable cause) {
    return new OAuth2TokenException("invalid_client", 401, description, cause);
  }

  public static OAuth2TokenException rateLimited() {
    return new OAuth2TokenException(
        "temporarily_unavailable", 429, "Too many token requests; retry later");
  }
}
