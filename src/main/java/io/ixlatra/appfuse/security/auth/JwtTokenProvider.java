/*
 * Issues and verifies RS256-signed JWTs: access tokens, either interactive or client-credentials
 * and optionally carrying delegation or impersonation acting claims, plus refresh tokens. The
 * private key signs every token and the public key checks every parse. The generateToken overloads
 * fill in the issue time from Instant.now() and the expiry from jwtExpirationInMs where not given,
 * then funnel into generateAccessToken. A session engine and a session filter each register a
 * profile, store and Clock at most once; after all singletons exist, Spring's callback requires
 * that both or neither registered and that they share them. refreshToken turns a verified refresh
 * token into a fresh access token that keeps its custom claims.
 */
package io.ixlatra.appfuse.security.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@RequiredArgsConstructor
public class JwtTokenProvider implements SmartInitializingSingleton {

  /**
   * Claim names and values written into tokens; refreshToken accepts only tokens whose tokenType
   * is "refresh", and generateAccessToken always writes a sessionKind.
   */
  public static final String CLAIM_TOKEN_TYPE = "tokenType";
  public static final String TOKEN_TYPE_ACCESS = "access";
  public static final String TOKEN_TYPE_REFRESH = "refresh";
  public static final String CLAIM_SESSION_KIND = "sessionKind";
  public static final String SESSION_INTERACTIVE = "interactive";
  public static final String SESSION_CLIENT_CREDENTIALS = "client-credentials";
  /**
   * Read back by getSessionIdFromJwt; generateClientCredentialsToken refuses any claims map that
   * contains this key.
   */
  public static final String CLAIM_SESSION_ID = "sessionId";

  /**
   * The private key signs in every generate path with RS256; the public key verifies in every
   * parse path.
   */
  private final PrivateKey jwtPrivateKey;
  private final PublicKey jwtPublicKey;

  /**
   * Default access-token lifetime, used both by the overloads without an expiry and by
   * refreshToken for the token it mints.
   */
  private final long jwtExpirationInMs;
  private final long refreshTokenExpirationInMs;

  /**
   * Null until the matching register method runs; a second registration throws instead of
   * replacing the first.
   */
  private Installation sessionEngine;
  private Installation sessionFilter;

  public void registerSessionEngine(
      SessionFamilyProfile profile, RefreshSessionStore store, Clock clock) {
    // The capability check runs before the duplicate check, so an incompatible store fails even
    // when a registration already exists.
    profile.requireCapabilities(store);
    if (sessionEngine != null) {
      throw new IllegalStateException("Session engine was already registered");
    }
    sessionEngine = new Installation(profile, store, clock);
  }

  public void registerSessionFilter(
      SessionFamilyProfile profile, RefreshSessionStore store, Clock clock) {
    profile.requireCapabilities(store);
    if (sessionFilter != null) {
      throw new IllegalStateException("Session family filter was already registered");
    }
    sessionFilter = new Installation(profile, store, clock);
  }

  @Override
  public void afterSingletonsInstantiated() {
    // Neither side registered means no session wiring to check, so startup continues.
    if (sessionEngine == null && sessionFilter == null) {
      return;
    }
    // Exactly one side registered is treated as a mismatch.
    if (sessionEngine == null || sessionFilter == null) {
      throw new IllegalStateException(
          "Session engine and resource filter must share profile, authoritative store and Clock");
    }
    // The profile is compared with equals, but the store and Clock by identity, so two equal yet
    // separate Clock instances still fail startup.
    if (!sessionEngine.profile().equals(sessionFilter.profile())
        || sessionEngine.store() != sessionFilter.store()
        || sessionEngine.clock() != sessionFilter.clock()) {
      throw new IllegalStateException(
          "Session engine and resource filter must share profile, authoritative store and Clock");
    }
  }

  public long getAccessTokenExpirationInMs() {
    return jwtExpirationInMs;
  }

  public String generateToken(
      UserDetails userDetails, Map<String, Object> claims, Instant expiryDate) {
    return generateToken(userDetails, claims, Instant.now(), expiryDate);
  }

  public String generateToken(
      UserDetails userDetails,
      Map<String, Object> claims,
      Instant issuedAt,
      Instant expiresAt) {
    // Every public generateToken path ends here, so all of them mark the session kind as
    // interactive.
    return generateAccessToken(
        userDetails, claims, issuedAt, expiresAt, SESSION_INTERACTIVE);
  }

  /**
   * Issues a machine Access Token for a client-credentials session; interactive session and acting
   * claims are rejected.
   */
  public String generateClientCredentialsToken(
      UserDetails principal, Map<String, Object> claims, Instant expiresAt) {
    // A null claims map passes; any map holding sessionId, "actor" or "grantors" is refused before
    // signing.
    if (claims != null
        && (claims.containsKey(CLAIM_SESSION_ID)
            || claims.containsKey("actor")
            || claims.containsKey("grantors"))) {
      throw new IllegalArgumentException(
          "Machine Access Tokens cannot carry interactive Session or acting claims");
    }
    return generateAccessToken(
        principal, claims, Instant.now(), expiresAt, SESSION_CLIENT_CREDENTIALS);
  }

  private String generateAccessToken(
      UserDetails userDetails,
      Map<String, Object> claims,
      Instant issuedAt,
      Instant expiresAt,
      String kind) {
    // Authorities are comma-joined into the "auth" claim, e.g. ROLE_USER and read give
    // "ROLE_USER,read"; no authorities give an empty string.
    String authorities =
        userDetails.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .collect(Collectors.joining(","));

    var builder =
        Jwts.builder()
            .subject(subjectOf(userDetails))
            .claim("auth", authorities)
            .issuedAt(Date.from(issuedAt))
            .expiration(Date.from(expiresAt));

    // Caller claims are added after the standard ones, so on their own they could replace sub,
    // auth, iat or exp.
    if (claims != null) {
      claims.forEach(builder::claim);
    }

    // Re-applying the reserved claims after the caller's map means tokenType, sessionKind, sub,
    // auth, iat and exp always come from the arguments; a caller-supplied "exp" or "auth" is
    // overwritten.
    builder
        .claim(CLAIM_TOKEN_TYPE, TOKEN_TYPE_ACCESS)
        .claim(CLAIM_SESSION_KIND, kind)
        .subject(subjectOf(userDetails))
        .claim("auth", authorities)
        .issuedAt(Date.from(issuedAt))
        .expiration(Date.from(expiresAt));

    // compact() yields the three-part header.payload.signature string.
    return builder.signWith(this.jwtPrivateKey, Jwts.SIG.RS256).compact();
  }

  public String generateToken(UserDetails userDetails, Map<String, Object> claims) {
    Instant now = Instant.now();
    // With jwtExpirationInMs of 900000 the token expires 15 minutes after now.
    Instant expiryDate = now.plusMillis(jwtExpirationInMs);

    return generateToken(userDetails, claims, expiryDate);
  }

  public String generateToken(UserDetails userDetails, Instant expiryDate) {
    return generateToken(userDetails, Map.of(), expiryDate);
  }

  /**
   * The parameter shadows the field, so this argument, not the configured lifetime, sets the
   * expiry.
   */
  public String generateToken(
      UserDetails userDetails, Map<String, Object> claims, long jwtExpirationInMs) {
    return generateToken(userDetails, claims, Instant.now().plusMillis(jwtExpirationInMs));
  }

  public String generateToken(UserDetails userDetails, long jwtExpirationInMs) {
    return generateToken(userDetails, Map.of(), jwtExpirationInMs);
  }

  public String generateToken(Authentication authentication, Map<String, Object> claims) {
    // A principal that is not a UserDetails makes this cast throw ClassCastException.
    UserDetails userDetails = (UserDetails) authentication.getPrincipal();
    return generateToken(userDetails, claims);
  }

  public String generateToken(Authentication authentication) {
    return generateToken(authentication, Map.of());
  }

  public String generateRefreshToken(Authentication authentication, Map<String, Object> claims) {
    UserDetails userDetails = (UserDetails) authentication.getPrincipal();
    return generateRefreshToken(userDetails, claims);
  }

  /**
   * Refresh tokens carry only sub, iat, exp, the caller's claims and tokenType; no "auth" or
   * sessionKind is added here.
   */
  public String generateRefreshToken(UserDetails userDetails, Map<String, Object> claims) {
    final Instant now = Instant.now();
    final Instant expiryDate = now.plusMillis(refreshTokenExpirationInMs);

    var builder =
        Jwts.builder()
            .subject(subjectOf(userDetails))
            .issuedAt(new Date())
            .expiration(Date.from(expiryDate));

    if (claims != null) {
      claims.forEach(builder::claim);
    }

    // Only tokenType is forced after the caller's claims; every other key in the map is kept as
    // given.
    builder.claim(CLAIM_TOKEN_TYPE, TOKEN_TYPE_REFRESH);

    return builder.signWith(this.jwtPrivateKey, Jwts.SIG.RS256).compact();
  }

  private static String subjectOf(UserDetails userDetails) {
    // An AuthPrincipal supplies its own subject; any other UserDetails falls back to its username.
    return userDetails instanceof AuthPrincipal principal
        ? principal.subject()
        : userDetails.getUsername();
  }

  public long getRefreshTokenExpirationInMs() {
    return refreshTokenExpirationInMs;
  }

  /**
   * Issues an Access Token for a delegation Session. {@code subject} is the effective principal;
   * {@code grantors} are the users whose delegation chain authorizes the Session.
   */
  public String generateDelegationToken(
      UserDetails subject, List<String> grantors, Map<String, Object> extraClaims) {
    // Goes through generateToken(UserDetails, Map), so the token gets the default lifetime and the
    // interactive session kind.
    return generateToken(subject, mergeClaims(extraClaims, ActingClaims.delegation(grantors)));
  }

  public String generateDelegationToken(
      UserDetails subject,
      List<String> grantors,
      Map<String, Object> claims,
      Instant issuedAt,
      Instant expiresAt) {
    return generateToken(
        subject, mergeClaims(claims, ActingClaims.delegation(grantors)), issuedAt, expiresAt);
  }

  /**
   * Issues an Access Token for an impersonation Session: the Session is effectively {@code
   * impersonatedSubject}, yet {@code actor} is the user performing the action.
   */
  public String generateImpersonationToken(
      UserDetails impersonatedSubject, String actor, Map<String, Object> extraClaims) {
    return generateToken(impersonatedSubject, mergeClaims(extraClaims, ActingClaims.impersonation(actor)));
  }

  public String generateImpersonationToken(
      UserDetails subject,
      String actor,
      Map<String, Object> claims,
      Instant issuedAt,
      Instant expiresAt) {
    return generateToken(
        subject, mergeClaims(claims, ActingClaims.impersonation(actor)), issuedAt, expiresAt);
  }

  /**
   * Builds a new LinkedHashMap, so the caller's map, possibly immutable such as Map.of(), is left
   * untouched and base keys keep their order ahead of the acting ones.
   */
  private static Map<String, Object> mergeClaims(
      Map<String, Object> base, Map<String, Object> acting) {
    Map<String, Object> merged = new LinkedHashMap<>();
    if (base != null) {
      merged.putAll(base);
    }
    // Acting claims are protocol-owned and always win over caller-supplied ones.
    merged.putAll(acting);
    return merged;
  }

  public PublicKey getPublicKey() {
    return jwtPublicKey;
  }

  /**
   * parseSignedClaims throws if the signature fails, the token is malformed or it has expired, so
   * a returned subject comes from a verified token.
   */
  public String getUsernameFromJwt(String token) {
    Claims claims =
        Jwts.parser().verifyWith(jwtPublicKey).build().parseSignedClaims(token).getPayload();

    return claims.getSubject();
  }

  public Claims getClaimsFromJwt(String token) {
    return Jwts.parser()
        .verifyWith(jwtPublicKey)
        .build()
        .parseSignedClaims(token)
        .getPayload();
  }

  /** Parses claims, checking time-based claims against the given Clock. */
  public Claims getClaimsFromJwt(String token, Clock clock) {
    // The parser's clock reads the given Clock, so exp and nbf are judged against that time, e.g.
    // a fixed Clock in tests.
    return Jwts.parser()
        .verifyWith(jwtPublicKey)
        .clock(() -> Date.from(clock.instant()))
        .build()
        .parseSignedClaims(token)
        .getPayload();
  }

  public String getSessionIdFromJwt(String token) {
    Claims claims = getClaimsFromJwt(token);
    // Returns null when the token has no sessionId claim, as with refresh or machine tokens.
    return claims.get(CLAIM_SESSION_ID, String.class);
  }

  /**
   * Returns normally only when parsing and verification succeed; every failure surfaces as a
   * JwtException subtype.
   */
  public void validateToken(String authToken) throws JwtException {
    Jwts.parser().verifyWith(jwtPublicKey).build().parseSignedClaims(authToken);
  }

  public String refreshToken(String refreshToken) throws JwtException {
    Claims claims =
        Jwts.parser()
            .verifyWith(jwtPublicKey)
            .build()
            .parseSignedClaims(refreshToken)
            .getPayload();

    String tokenType = claims.get(CLAIM_TOKEN_TYPE, String.class);
    // Stops an access token, which carries tokenType "access", from being used to mint another
    // access token.
    if (!TOKEN_TYPE_REFRESH.equals(tokenType)) {
      throw new JwtException("Invalid token type: expected refresh token");
    }

    Instant now = Instant.now();
    // The new token lives jwtExpirationInMs from now, regardless of how long the refresh token has
    // left.
    Instant expiryDate = now.plusMillis(jwtExpirationInMs);

    JwtBuilder builder =
        Jwts.builder()
            .subject(claims.getSubject())
            .issuedAt(Date.from(now))
            .expiration(Date.from(expiryDate));

    claims.forEach(
        (key, value) -> {
          // Registered claims and the old tokenType are dropped so the new token gets fresh times;
          // custom claims such as sessionId pass through unchanged.
          if (!key.equals("sub")
              && !key.equals("iat")
              && !key.equals("exp")
              && !key.equals("nbf")
              && !key.equals("jti")
              && !key.equals("aud")
              && !key.equals("iss")
              && !key.equals(CLAIM_TOKEN_TYPE)) {
            builder.claim(key, value);
          }
        });

    // Marks the minted token as an access token, so it cannot in turn be passed to refreshToken.
    builder.claim(CLAIM_TOKEN_TYPE, TOKEN_TYPE_ACCESS);

    return builder.signWith(this.jwtPrivateKey, Jwts.SIG.RS256).compact();
  }

  /**
   * Snapshot of one registration, compared field by field in afterSingletonsInstantiated.
   */
  private record Installation(SessionFamilyProfile profile, RefreshSessionStore store, Clock clock) {}
}
