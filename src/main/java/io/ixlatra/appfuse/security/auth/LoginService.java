/*
 * Issues, refreshes, switches and revokes login sessions on top of Spring Security authentication.
 * Every login, issue and impersonation entry or exit ends in issueSession, which checks the
 * principal and login policy, builds the access-token claims and then either persists a refresh
 * session through the optional store or mints a stateless JWT refresh token. refreshSession finds
 * the stored session by selector or hash, checks replay, revocation, expiry, principal eligibility
 * and session policy, then rotates or reuses the credential through compare-and-swap store calls.
 * A SessionFamilyProfile, set only by the widest constructor, clamps every lifetime to one
 * absolute deadline; while it is null those checks return at once. Revocation pairs a store revoke
 * with a TokenBlacklistStore entry for the session id, so access tokens already issued for it are
 * refused.
 */
package io.ixlatra.appfuse.security.auth;

import io.ixlatra.appfuse.security.blacklist.store.TokenBlacklistStore;
import io.ixlatra.appfuse.security.tenant.TenantAwareUserDetails;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * High-level authentication service: issues access + refresh tokens on login and validates/refreshes on refresh.
 *
 * <p>This service orchestrates the JWT authentication flow and supports optional session
 * revocation via a {@link TokenBlacklistStore} for logout functionality.
 *
 * <p>Specialized issuance paths may require registered contracts and reject details outside that
 * exact shape before reading or attempting to persist them.
 *
 * <h2>Login Flow</h2>
 * <ol>
 *   <li>Authenticate credentials via {@link AuthenticationManager}</li>
 *   <li>Generate a unique session ID (UUID)</li>
 *   <li>Generate access token (short-lived, includes sessionId)</li>
 *   <li>Generate refresh token or persistent refresh credential for the same session</li>
 * </ol>
 *
 * <h2>Logout Flow</h2>
 * <ol>
 *   <li>Extract sessionId from access token</li>
 *   <li>Add sessionId to blacklist</li>
 * </ol>
 *
 * <h2>Token Verification</h2>
 * <p>To verify if a token has been revoked, parse the token and check the sessionId:
 * <pre>{@code
 * String sessionId = jwtTokenProvider.getSessionIdFromJwt(accessToken);
 * if (sessionId != null && tokenBlacklistStore.contains(sessionId)) {
 *     throw new BadCredentialsException("Session has been revoked");
 * }
 * }</pre>
 *
 * @see TokenBlacklistStore Session blacklist abstraction
 * @see JwtTokenProvider#getSessionIdFromJwt Parse sessionId from token
 * @see JwtAuthFilter Filter that validates sessions via blacklist
 */
@Slf4j
@SuppressWarnings({"PMD.GodClass", "PMD.CouplingBetweenObjects"})
public class LoginService {

  private final AuthenticationManager authenticationManager;
  private final JwtTokenProvider jwtTokenProvider;
  private final AuthPrincipalLookup principalLookup;
  private final TokenBlacklistStore tokenBlacklistStore;
  // Empty means no delegation claims: issueSession and both refresh paths then always take the
  // impersonation or plain token branch.
  private final Optional<LoginActingContributor> actingContributor;
  private final Optional<LoginPolicy> loginPolicy;
  // Chooses the refresh mode for the whole service. When empty, refresh tokens are stateless JWTs
  // checked by refresh(String). When present, refresh credentials are opaque values whose hashes
  // live in the store, and impersonation, activation, principal revocation and describe need it
  // (they throw when it is empty).
  private final Optional<RefreshSessionStore> refreshSessionStore;
  private final RefreshCredentialCodec refreshCredentialCodec;
  private final Clock clock;
  private final SessionOptions defaultSessionOptions;
  // Not final because only the bounded constructor assigns it, after delegation. Null turns every
  // bounded check (requireOptions, requireProfile, requirePrincipal, boundedBinding, accessExpiry)
  // into a no-op or a pass-through.
  private SessionFamilyProfile familyProfile;
  // Assigned together with familyProfile and consulted only while familyProfile is non-null, so it
  // may stay null in every other configuration.
  private SessionPrincipalRegistry principalRegistry;
  private final RefreshSessionRotationMode refreshSessionRotationMode;
  private final Optional<SessionEligibilityPolicy> sessionEligibilityPolicy;
  // Defaults to empty because only the constructor taking an Optional<SessionContextPolicy>
  // assigns it, after the shared private constructor has run. When empty, issuance produces no
  // context binding and refresh skips the requireCurrent check.
  private Optional<SessionContextPolicy> sessionContextPolicy = Optional.empty();

  /**
   * Constructs a LoginService with a token blacklist store and an optional
   * acting-login contributor.
   *
   * @param authenticationManager the Spring Security authentication manager
   * @param jwtTokenProvider the JWT token provider for generating tokens
   * @param principalLookup the principal lookup for refresh token validation
   * @param tokenBlacklistStore the store for session revocation
   * @param actingContributor optional contributor of an {@code act} claim
   *     naming delegation grantors; empty disables delegation
   */
  @Autowired
  public LoginService(AuthenticationManager authenticationManager, JwtTokenProvider jwtTokenProvider,
      AuthPrincipalLookup principalLookup, TokenBlacklistStore tokenBlacklistStore,
      Optional<LoginActingContributor> actingContributor, Optional<LoginPolicy> loginPolicy) {
    // Stateless setup: no refresh store, so refreshSession falls back to refresh(String). Default
    // options are non-remembered, with an idle timeout taken from the provider's refresh expiry.
    // Rotation mode is STRICT and there is no eligibility policy.
    this(
        authenticationManager,
        jwtTokenProvider,
        principalLookup,
        tokenBlacklistStore,
        actingContributor,
        loginPolicy,
        Optional.empty(),
        new RefreshCredentialCodec(),
        Clock.systemUTC(),
        SessionOptions.nonRemembered(legacyRefreshIdleTimeout(jwtTokenProvider)),
        RefreshSessionRotationMode.STRICT,
        Optional.empty());
  }

  // Persistent-store setup with STRICT rotation and no eligibility policy. It goes through the
  // public store-taking constructor below, which rejects a null store.
  public LoginService(
      AuthenticationManager authenticationManager,
      JwtTokenProvider jwtTokenProvider,
      AuthPrincipalLookup principalLookup,
      TokenBlacklistStore tokenBlacklistStore,
      Optional<LoginActingContributor> actingContributor,
      Optional<LoginPolicy> loginPolicy,
      RefreshSessionStore refreshSessionStore,
      RefreshCredentialCodec refreshCredentialCodec,
      Clock clock,
      SessionOptions defaultSessionOptions) {
    this(
        authenticationManager,
        jwtTokenProvider,
        principalLookup,
        tokenBlacklistStore,
        actingContributor,
        loginPolicy,
        refreshSessionStore,
        refreshCredentialCodec,
        clock,
        defaultSessionOptions,
        RefreshSessionRotationMode.STRICT,
        Optional.empty());
  }

  // Wraps the store in Optional.of after a null check, so any service built this way has
  // refreshSessionStore present and uses opaque rotating credentials.
  public LoginService(
      AuthenticationManager authenticationManager,
      JwtTokenProvider jwtTokenProvider,
      AuthPrincipalLookup principalLookup,
      TokenBlacklistStore tokenBlacklistStore,
      Optional<LoginActingContributor> actingContributor,
      Optional<LoginPolicy> loginPolicy,
      RefreshSessionStore refreshSessionStore,
      RefreshCredentialCodec refreshCredentialCodec,
      Clock clock,
      SessionOptions defaultSessionOptions,
      RefreshSessionRotationMode refreshSessionRotationMode) {
    this(
        authenticationManager,
        jwtTokenProvider,
        principalLookup,
        tokenBlacklistStore,
        actingContributor,
        loginPolicy,
        Optional.of(Objects.requireNonNull(refreshSessionStore, "refreshSessionStore must not be null")),
        refreshCredentialCodec,
        clock,
        defaultSessionOptions,
        refreshSessionRotationMode,
        Optional.empty());
  }

  /**
   * Constructor for persistent refresh-session services with an explicit session-policy gate.
   */
  public LoginService(
      AuthenticationManager authenticationManager,
      JwtTokenProvider jwtTokenProvider,
      AuthPrincipalLookup principalLookup,
      TokenBlacklistStore tokenBlacklistStore,
      Optional<LoginActingContributor> actingContributor,
      Optional<LoginPolicy> loginPolicy,
      RefreshSessionStore refreshSessionStore,
      RefreshCredentialCodec refreshCredentialCodec,
      Clock clock,
      SessionOptions defaultSessionOptions,
      RefreshSessionRotationMode refreshSessionRotationMode,
      Optional<SessionEligibilityPolicy> sessionEligibilityPolicy) {
    // Forwards to the private constructor with the store wrapped, so a null store fails here and
    // not later at first refresh.
    this(
        authenticationManager,
        jwtTokenProvider,
        principalLookup,
        tokenBlacklistStore,
        actingContributor,
        loginPolicy,
        Optional.of(Objects.requireNonNull(refreshSessionStore, "refreshSessionStore must not be null")),
        refreshCredentialCodec,
        clock,
        defaultSessionOptions,
        refreshSessionRotationMode,
        sessionEligibilityPolicy);
  }

  /**
   * Constructor for persistent refresh-session services with both policy gates.
   */
  public LoginService(
      AuthenticationManager authenticationManager,
      JwtTokenProvider jwtTokenProvider,
      AuthPrincipalLookup principalLookup,
      TokenBlacklistStore tokenBlacklistStore,
      Optional<LoginActingContributor> actingContributor,
      Optional<LoginPolicy> loginPolicy,
      RefreshSessionStore refreshSessionStore,
      RefreshCredentialCodec refreshCredentialCodec,
      Clock clock,
      SessionOptions defaultSessionOptions,
      RefreshSessionRotationMode refreshSessionRotationMode,
      Optional<SessionEligibilityPolicy> sessionEligibilityPolicy,
      Optional<SessionContextPolicy> sessionContextPolicy) {
    // sessionContextPolicy can only be assigned after this() returns, because Java requires the
    // delegating call first. A null Optional is rejected, while an empty one leaves context
    // binding off.
    this(
        authenticationManager,
        jwtTokenProvider,
        principalLookup,
        tokenBlacklistStore,
        actingContributor,
        loginPolicy,
        refreshSessionStore,
        refreshCredentialCodec,
        clock,
        defaultSessionOptions,
        refreshSessionRotationMode,
        sessionEligibilityPolicy);
    this.sessionContextPolicy = Objects.requireNonNull(sessionContextPolicy, "contextPolicy");
  }

  // The one place the final fields are set. Codec, clock, default options, rotation mode and
  // eligibility policy are null-checked. The authentication manager, provider, lookup, blacklist
  // and the two Optionals are stored as given.
  private LoginService(
      AuthenticationManager authenticationManager,
      JwtTokenProvider jwtTokenProvider,
      AuthPrincipalLookup principalLookup,
      TokenBlacklistStore tokenBlacklistStore,
      Optional<LoginActingContributor> actingContributor,
      Optional<LoginPolicy> loginPolicy,
      Optional<RefreshSessionStore> refreshSessionStore,
      RefreshCredentialCodec refreshCredentialCodec,
      Clock clock,
      SessionOptions defaultSessionOptions,
      RefreshSessionRotationMode refreshSessionRotationMode,
      Optional<SessionEligibilityPolicy> sessionEligibilityPolicy) {
    this.authenticationManager = authenticationManager;
    this.jwtTokenProvider = jwtTokenProvider;
    this.principalLookup = principalLookup;
    this.tokenBlacklistStore = tokenBlacklistStore;
    this.actingContributor = actingContributor;
    this.loginPolicy = loginPolicy;
    this.refreshSessionStore = refreshSessionStore;
    this.refreshCredentialCodec = Objects.requireNonNull(refreshCredentialCodec, "refreshCredentialCodec must not be null");
    this.clock = Objects.requireNonNull(clock, "clock must not be null");
    this.defaultSessionOptions = Objects.requireNonNull(defaultSessionOptions, "defaultSessionOptions must not be null");
    this.refreshSessionRotationMode = Objects.requireNonNull(
        refreshSessionRotationMode,
        "refreshSessionRotationMode must not be null");
    this.sessionEligibilityPolicy = Objects.requireNonNull(sessionEligibilityPolicy, "sessionEligibilityPolicy must not be null");
  }

  // Non-positive configured values fall back to seven days. For example, 3600000 ms becomes a
  // one-hour idle timeout, while 0 or -1 becomes Duration.ofDays(7).
  private static Duration legacyRefreshIdleTimeout(JwtTokenProvider jwtTokenProvider) {
    long configuredMillis = jwtTokenProvider.getRefreshTokenExpirationInMs();
    return configuredMillis > 0 ? Duration.ofMillis(configuredMillis) : Duration.ofDays(7);
  }

  /**
   * Registers a Bounded Session profile and its principal contracts with the
   * token provider. The Access TTL must be a positive whole number of seconds.
   */
  public LoginService(
      AuthenticationManager authenticationManager,
      JwtTokenProvider jwtTokenProvider,
      AuthPrincipalLookup principalLookup,
      TokenBlacklistStore tokenBlacklistStore,
      Optional<LoginActingContributor> actingContributor,
      Optional<LoginPolicy> loginPolicy,
      RefreshSessionStore refreshSessionStore,
      RefreshCredentialCodec refreshCredentialCodec,
      Clock clock,
      SessionOptions defaultSessionOptions,
      RefreshSessionRotationMode refreshSessionRotationMode,
      Optional<SessionEligibilityPolicy> sessionEligibilityPolicy,
      Optional<SessionContextPolicy> sessionContextPolicy,
      SessionFamilyProfile familyProfile,
      SessionPrincipalRegistry principalRegistry) {
    // Builds the full persistent service first, then turns on bounded mode.
    this(
        authenticationManager,
        jwtTokenProvider,
        principalLookup,
        tokenBlacklistStore,
        actingContributor,
        loginPolicy,
        refreshSessionStore,
        refreshCredentialCodec,
        clock,
        defaultSessionOptions,
        refreshSessionRotationMode,
        sessionEligibilityPolicy,
        sessionContextPolicy);
    // familyProfile must be set before requireOptions below, otherwise requireOptions returns
    // early and the default options would go unchecked against the profile.
    this.familyProfile = Objects.requireNonNull(familyProfile, "Session profile");
    this.principalRegistry = Objects.requireNonNull(principalRegistry, "Principal contracts");
    requireOptions(defaultSessionOptions, null);
    // The access TTL must be whole seconds because accessExpiry truncates expiries to seconds. For
    // example, 900000 ms passes, while 900500 ms or 0 throws IllegalStateException.
    if (jwtTokenProvider.getAccessTokenExpirationInMs() <= 0
        || jwtTokenProvider.getAccessTokenExpirationInMs() % 1000 != 0) {
      throw new IllegalStateException("Bounded Access TTL must be positive whole seconds");
    }
    // Registration happens last, so the provider only learns of the profile once every check in
    // this constructor has passed.
    jwtTokenProvider.registerSessionEngine(familyProfile, refreshSessionStore, clock);
  }

  // Without a profile only the null check applies. With one, the deadline is the profile's
  // absolute lifetime, shortened to the time left until binding.validUntil when that is sooner.
  // Options are refused if remembered, if the idle timeout has a sub-second part, or if idle is
  // shorter than the deadline. Example: lifetime 8h, validUntil 2h from now, so the deadline is
  // 2h; idle 2h passes, while idle 1h59m or 2h plus 500ms fails.
  private void requireOptions(SessionOptions options, SessionPolicyBinding binding) {
    Objects.requireNonNull(options, "Session options");
    if (familyProfile == null) {
      return;
    }
    final Duration lifetime;
    var deadline = familyProfile.absoluteLifetime();
    if (binding != null && binding.validUntil() != null) {
        var remaining = Duration.between(clock.instant(), binding.validUntil());
        if (remaining.compareTo(deadline) < 0) deadline = remaining;
    }
    lifetime = deadline;
    if (options.remembered() || options.idleTimeout().getNano() != 0
        || options.idleTimeout().compareTo(lifetime) < 0) {
      throw new IllegalArgumentException("Bounded Sessions require non-remembered options with idle covering the hard deadline");
    }
  }

  // A stored session fits the profile only when it has a binding with validUntil, carries the
  // profile's policy id, is non-remembered, is unexpired at now, and has an idle expiry no earlier
  // than validUntil. nextIdleExpiry keeps idle equal to validUntil in bounded mode, so that last
  // condition holds for sessions this service rotates.
  private void requireProfile(RefreshSessionStore.Session session, Instant now) {
    if (familyProfile == null) return;
    if (session.policyBinding() == null || session.policyBinding().validUntil() == null
        || !familyProfile.policyId().equals(session.policyBinding().policy())
        || session.remembered() || session.expiredAt(now)
        || session.idleExpiresAt().isBefore(session.policyBinding().validUntil())) {
      throw refreshRejected("Session does not satisfy the bounded profile");
    }
  }

  // A null principal passes here, so callers that look principals up must still reject null
  // themselves (eligibleForRefresh or requireInteractiveEligibility do so).
  private void requirePrincipal(AuthPrincipal principal) {
    if (familyProfile != null && principal != null)
      principalRegistry.require(principal);
  }

  // Used when a delegation contributor swaps in an effective principal. Registry checks apply only
  // if that principal is an AuthPrincipal, but its subject (or username otherwise) must always
  // equal the authenticated account's subject.
  private void requireEffectivePrincipal(UserDetails effective, AuthPrincipal original) {
    if (familyProfile == null) {
      return;
    }
    if (effective instanceof AuthPrincipal principal) {
      requirePrincipal(principal);
    }
    var subject = effective instanceof AuthPrincipal principal
        ? principal.subject() : effective.getUsername();
    if (!original.subject().equals(subject)) {
      throw new IllegalStateException("Acting contributor changed the immutable account subject");
    }
  }

  // Computes the session's hard deadline as the earliest of: now plus the absolute lifetime, the
  // source session's validUntil (for impersonation enter or exit), and the caller binding's
  // validUntil. Example: now 10:00 with an 8h lifetime gives 18:00; a source deadline of 15:00 and
  // a binding deadline of 12:00 leave 12:00. The returned binding always carries the profile's
  // policy id.
  private SessionPolicyBinding boundedBinding(
      SessionPolicyBinding binding, LoginPolicy.Context context, Instant now) {
    if (familyProfile == null) return binding;
    var validUntil = now.plus(familyProfile.absoluteLifetime());
    if (context.source() != null) {
      // The source session is rechecked against the profile before its deadline is inherited, so
      // an impersonation switch can never extend the remaining lifetime of the session it
      // replaces.
      requireProfile(context.source(), now);
      validUntil = earlier(validUntil, context.source().policyBinding().validUntil());
    }
    if (binding != null) {
      if (!familyProfile.policyId().equals(binding.policy())) {
        throw new IllegalStateException("Issuance policy differs from Session profile");
      }
      if (binding.validUntil() != null) {
        validUntil = earlier(validUntil, binding.validUntil());
      }
    }
    // Also catches a caller binding whose validUntil is already at or before now, which
    // requireOptions cannot see because it compares durations.
    if (!validUntil.isAfter(now)) {
      throw refreshRejected("Session deadline has passed");
    }
    return new SessionPolicyBinding(familyProfile.policyId(),
        binding == null ? null : binding.reference(), validUntil,
        binding == null ? Set.of() : binding.requiredActorAuthorities());
  }

  // On equal instants it returns b, which holds the same value, so callers get one deadline either
  // way.
  private static Instant earlier(Instant a, Instant b) {
    return a.isBefore(b) ? a : b;
  }

  // Starts from now plus the provider's access TTL and, under a profile, clamps it to the session
  // deadline, then truncates to whole seconds. Example: now 10:00:00.700, TTL 15 min, deadline
  // 10:05:30.400; the clamped value 10:05:30.400 truncates to 10:05:30. A deadline under a second
  // away can truncate to or before now, and that is rejected.
  private Instant accessExpiry(Instant now, SessionPolicyBinding binding) {
    var expiry = now.plusMillis(jwtTokenProvider.getAccessTokenExpirationInMs());
    if (familyProfile != null) {
      // Callers compute this only when familyProfile is non-null, and boundedBinding or
      // requireProfile guarantee a non-null binding with validUntil then.
      expiry = earlier(expiry, binding.validUntil());
    }
    expiry = expiry.truncatedTo(ChronoUnit.SECONDS);
    if (!expiry.isAfter(now)) {
      throw refreshRejected("Session cannot issue a live Access Token");
    }
    return expiry;
  }

  /** Portable tokens and session-only details returned by {@link #login}. */
  public record LoginResult(String accessToken, String refreshToken, AuthPrincipal principal,
      Optional<LoginActingContributor.ActingLogin> acting,
    SessionOptions sessionOptions, UUID sessionId, SessionContextBinding contextBinding) {
  /**
   * Six-argument form used when no session context policy is in play, so contextBinding is null.
   */
  public LoginResult(
      String accessToken,
      String refreshToken,
      AuthPrincipal principal,
      Optional<LoginActingContributor.ActingLogin> acting,
      SessionOptions sessionOptions,
      UUID sessionId) {
    this(accessToken, refreshToken, principal, acting, sessionOptions, sessionId, null);
  }

  /**
   * @deprecated Public issuance must return persisted Session metadata. This
   *     compatibility constructor creates a non-authoritative detached id.
   */
  @Deprecated
  public LoginResult(String accessToken, String refreshToken, AuthPrincipal principal,
      Optional<LoginActingContributor.ActingLogin> acting) {
    // The random id matches no stored session, so describe(LoginResult) on such a result fails its
    // session-id comparison or its store lookup.
    this(accessToken, refreshToken, principal, acting,
        SessionOptions.nonRemembered(Duration.ofDays(7)), UUID.randomUUID());
  }
  }

  /** Rotated refresh credential and complete resulting effective-Session details. */
  public record RefreshResult(String accessToken, String refreshToken, SessionOptions sessionOptions) {}

  /**
   * Performs login and returns both access and refresh tokens using the
   * service default Session options. Use the options overload to choose
   * other Session options.
   *
   * @param username the user's username
   * @param password the user's password
   * @param app      the application name for permission validation (e.g., "menucrud")
   * @return the generated access/refresh tokens and principal
   */
  public LoginResult login(String username, String password, String app) {
    return login(username, password, app, defaultSessionOptions);
  }

  // The token built here is unauthenticated; the authentication manager decides whether the
  // password is valid.
  public LoginResult login(String username, String password, String app, SessionOptions sessionOptions) {
    var request = new UsernamePasswordAuthenticationToken(username, password);
    return login(request, app, sessionOptions);
  }

  /**
   * Performs login with an arbitrary authentication request.
   *
   * <p>Validates login permission via the optional {@link LoginPolicy}.
   *
   * <h3>Use Case</h3>
   * <p>Supports multi-factor authentication flows:
   * <pre>{@code
   * // Step 1: validate username + password
   * authenticationManager.authenticate(usernamePasswordToken);
   *
   * // Step 2: validate TOTP
   * TotpAuthenticationToken totpToken = new TotpAuthenticationToken(user.getUsername(), totpCode);
   * return loginService.login(totpToken, "menucrud");
   * }</pre>
   *
   * @param authenticationRequest any Spring Security Authentication (UsernamePasswordAuthenticationToken, TotpAuthenticationToken, etc.)
   * @param app                   the application name for permission validation (e.g., "menucrud")
   * @return the generated access/refresh tokens and principal
   */
  public LoginResult login(Authentication authenticationRequest, String app) {
    return login(authenticationRequest, app, defaultSessionOptions);
  }

  public LoginResult login(
      Authentication authenticationRequest, String app, SessionOptions sessionOptions) {
    // Checked before authenticating so bad options fail without spending a credential check.
    // issueSession checks again once the bounded deadline is known.
    requireOptions(sessionOptions, null);
    Authentication authentication = authenticationManager.authenticate(authenticationRequest);
    // Null actor and null binding mean a plain self login with the default
    // LoginPolicy.Context.login() context.
    return issueSession(authentication, app, sessionOptions, null, null);
  }

  public LoginResult login(Authentication request, String app, SessionOptions options,
      SessionPolicyBinding binding) {
    // The binding's validUntil shortens the deadline that the idle timeout must cover under a
    // profile.
    requireOptions(options, binding);
    var authentication = authenticationManager.authenticate(request);
    return issueSession(authentication, app, options, null, binding);
  }

  /** Issues a Session after the caller has verified an interactive possession event; it never authenticates a secret. */
  public LoginResult issue(AuthPrincipal principal, String app) {
    return issue(principal, app, defaultSessionOptions);
  }

  // Neither password nor authentication manager is involved here. The caller's AuthPrincipal is
  // wrapped as already authenticated, so the eligibility checks below are the only account-state
  // gates before issueSession repeats them.
  public LoginResult issue(AuthPrincipal principal, String app, SessionOptions sessionOptions) {
    requirePrincipal(principal);
    requireInteractiveEligibility(principal);
    // Credentials are null and the authorities are taken straight from the principal, so the
    // access token reflects whatever authorities the caller's principal object holds.
    var authentication = UsernamePasswordAuthenticationToken.authenticated(
        principal, null, principal.getAuthorities());
    return issueSession(authentication, app, sessionOptions, null, null);
  }

  public LoginResult login(Authentication request, String app, SessionOptions options,
      SessionPolicyBinding binding, SessionIssuanceContext issuanceContext) {
    requireOptions(options, binding);
    // The issuance context carries the browser's previous refresh credential, whose session is
    // revoked after the new one is issued.
    Objects.requireNonNull(issuanceContext, "Cookie-backed issuance context");
    var authentication = authenticationManager.authenticate(request);
    // Authentication happens before any lookup of the previous session, so a failed login leaves
    // that session untouched.
    return issueReplacing(authentication, app, options, binding, issuanceContext);
  }

  public LoginResult issue(AuthPrincipal principal, String app, SessionOptions options,
      SessionPolicyBinding binding, SessionIssuanceContext issuanceContext) {
    requireOptions(options, binding);
    Objects.requireNonNull(issuanceContext, "Cookie-backed issuance context");
    // Unlike the two-argument issue, no eligibility check runs before issueSession; the checks
    // inside issueSession still apply.
    var authentication = UsernamePasswordAuthenticationToken.authenticated(
        principal, null, principal.getAuthorities());
    return issueReplacing(authentication, app, options, binding, issuanceContext);
  }

  public LoginResult issue(AuthPrincipal principal, String app, SessionOptions options,
      SessionPolicyBinding binding) {
    // Options are not prechecked here; issueSession's requireOptions call still enforces them
    // against the bounded binding.
    var authentication = UsernamePasswordAuthenticationToken.authenticated(
        principal, null, principal.getAuthorities());
    return issueSession(authentication, app, options, null, binding);
  }

  // Finds the previous session before issuing, then issues the new one, and only then revokes the
  // old family with reason session-replaced. Because issueSession throws before the revoke, a
  // failed issuance keeps the old session alive.
  private LoginResult issueReplacing(Authentication authentication, String app,
      SessionOptions options, SessionPolicyBinding binding, SessionIssuanceContext context) {
    // Throws IllegalStateException in stateless mode, because there is no stored session to
    // replace.
    var store = refreshSessionStore.orElseThrow(
        () -> new IllegalStateException("Cookie replacement requires Session store"));
    var previousCredential = context.previousRefreshCredential();
    // A null, blank or unknown previous credential yields null, and issuance goes ahead without
    // revoking anything.
    var previous = previousCredential == null || previousCredential.isBlank()
        ? null : findRefreshSession(store, previousCredential,
            refreshCredentialCodec.hash(previousCredential)).orElse(null);
    var result = issueSession(authentication, app, options, null, binding);
    if (previous != null) {
      revokeSessionFamily(store, previous, clock.instant(), "session-replaced");
    }
    return result;
  }

  /**
   * Issues a new refresh Session for an impersonated target using the source
   * refresh credential's current effective options. The source must be active
   * and must not already contain an actor.
   */
  public LoginResult switchToImpersonation(String currentRefreshCredential, AuthPrincipal target,
      String actorSubject, String app) {
    // The target's contracts are checked before the source credential is consumed by
    // requireImpersonationSource.
    requirePrincipal(target);
    var current = requireImpersonationSource(currentRefreshCredential, actorSubject);
    // The target session inherits the source's remembered flag and idle timeout, so impersonation
    // cannot lengthen idle policy through request input.
    var sessionOptions = new SessionOptions(current.remembered(), current.idleTimeout());
    return replaceWithImpersonation(current, target, actorSubject, app, sessionOptions, null);
  }

  /** Impersonation overload that issues the target Access with a policy binding. */
  public LoginResult switchToImpersonation(String currentRefreshCredential, AuthPrincipal target,
      String actorSubject, String app, SessionPolicyBinding policyBinding) {
    requirePrincipal(target);
    var current = requireImpersonationSource(currentRefreshCredential, actorSubject);
    var sessionOptions = new SessionOptions(current.remembered(), current.idleTimeout());
    return replaceWithImpersonation(
        current, target, actorSubject, app, sessionOptions, Objects.requireNonNull(policyBinding, "policyBinding must not be null"));
  }

  /** Starts impersonation with explicit target Session options. */
  public LoginResult switchToImpersonation(String currentRefreshCredential, AuthPrincipal target,
      String actorSubject, String app, SessionOptions sessionOptions,
      SessionPolicyBinding policyBinding) {
    requirePrincipal(target);
    var current = requireImpersonationSource(currentRefreshCredential, actorSubject);
    return replaceWithImpersonation(current, target, actorSubject, app,
        Objects.requireNonNull(sessionOptions, "sessionOptions must not be null"), policyBinding);
  }

  // The credential's session must belong to the actor and must not already be an impersonation,
  // which blocks nested impersonation. requireActiveSession records a use of the credential before
  // this check runs.
  private RefreshSessionStore.Session requireImpersonationSource(
      String currentRefreshCredential, String actorSubject) {
    requireText(actorSubject, "actorSubject");
    var current = requireActiveSession(currentRefreshCredential);
    if (!current.subject().equals(actorSubject) || current.actorSubject() != null) {
      throw refreshRejected("Refresh session does not belong to the requested actor");
    }
    return current;
  }

  private LoginResult replaceWithImpersonation(RefreshSessionStore.Session current,
      AuthPrincipal target, String actorSubject, String app, SessionOptions sessionOptions,
      SessionPolicyBinding policyBinding) {
    var authentication = UsernamePasswordAuthenticationToken.authenticated(
        target, null, target.getAuthorities());
    // The IMPERSONATION_ENTER context carries the source session. boundedBinding uses it for the
    // inherited deadline, and LoginPolicy and SessionContextPolicy receive it too.
    var result = issueSession(authentication, app, sessionOptions, actorSubject,
        policyBinding, new LoginPolicy.Context(
            LoginPolicy.Operation.IMPERSONATION_ENTER, current));
    // The source is revoked only after the target session exists; if revocation does not report
    // REVOKED, the new result is not returned.
    revokeReplacedSession(current);
    return result;
  }

  /** Issues a self Session for the current effective account and revokes the old family. */
  public LoginResult exitImpersonation(String currentRefreshCredential,
      AuthPrincipal actor, String app) {
    // Null binding means the restored account's session gets no policy binding of its own, except
    // the bounded one in bounded mode.
    return exitImpersonation(currentRefreshCredential, actor, app, null);
  }

  /** Self-exit overload that issues the restored account's Access with policy. */
  public LoginResult exitImpersonation(String currentRefreshCredential, AuthPrincipal actor,
      String app, SessionPolicyBinding targetBinding) {
    requirePrincipal(actor);
    var current = requireActiveSession(currentRefreshCredential);
    // Only a session whose actorSubject equals the exiting actor can be exited, so a plain self
    // session (actor null) is refused here.
    if (!actor.subject().equals(current.actorSubject())) {
      throw refreshRejected("Refresh session actor does not match the requested exit identity");
    }
    var sessionOptions = new SessionOptions(current.remembered(), current.idleTimeout());
    var authentication = UsernamePasswordAuthenticationToken.authenticated(
        actor, null, actor.getAuthorities());
    // actorSubject is null, so the new session is a self session for the actor, and delegation
    // contributors may apply again.
    var result = issueSession(authentication, app, sessionOptions, null, targetBinding,
        new LoginPolicy.Context(LoginPolicy.Operation.IMPERSONATION_EXIT, current));
    revokeReplacedSession(current);
    return result;
  }

  // Default path for ordinary logins and issues: no source session, LoginPolicy.Context.login().
  private LoginResult issueSession(Authentication authentication, String app,
      SessionOptions sessionOptions, String actorSubject, SessionPolicyBinding policyBinding) {
    return issueSession(authentication, app, sessionOptions, actorSubject, policyBinding,
        LoginPolicy.Context.login());
  }

  // Single issuance pipeline: clamp the binding, check options, resolve and check the principal,
  // run login and context policies, build claims, mint the access token, then create the refresh
  // credential. It returns the shared session id with both tokens.
  private LoginResult issueSession(Authentication authentication, String app,
      SessionOptions sessionOptions, String actorSubject,
      SessionPolicyBinding policyBinding, LoginPolicy.Context context) {
    Objects.requireNonNull(sessionOptions, "sessionOptions must not be null");
    var now = clock.instant();
    // The parameter is reassigned so every later step, including requireOptions, claims and the
    // stored session, uses the clamped binding.
    policyBinding = boundedBinding(policyBinding, context, now);
    requireOptions(sessionOptions, policyBinding);
    // The authentication is published to the current thread before the policy checks. Only a
    // failure in refresh creation clears it below; logout also clears it.
    SecurityContextHolder.getContext().setAuthentication(authentication);
    // An AuthPrincipal principal is used as is; otherwise the subject is looked up by
    // authentication name and cast, and a missing subject becomes BadCredentialsException.
    AuthPrincipal principal = authentication.getPrincipal() instanceof AuthPrincipal authPrincipal
        ? authPrincipal
        : (AuthPrincipal) principalLookup.findBySubject(authentication.getName())
            .orElseThrow(() -> new BadCredentialsException(
                "Authenticated principal could not be resolved: " + authentication.getName()));
    requirePrincipal(principal);
    requireInteractiveEligibility(principal);

    // Check if user has permission to login to this app
    if (loginPolicy.isPresent()) {
      final boolean allowed;
      try {
        // A policy may reject in two ways: by throwing AuthenticationException, which is logged
        // and rethrown unchanged, or by returning false, which becomes LoginPolicyDeniedException.
        allowed = loginPolicy.get().allows(principal, app, context);
      } catch (AuthenticationException rejection) {
        // Principal-aware rejections become distinguishable to the client.
        log.warn("[AUDIT] Login rejected by policy (distinguishable): user={} app={} reason={}",
            principal.subject(), app, rejection.getMessage());
        throw rejection;
      }
      if (!allowed) {
        log.warn("[AUDIT] Login rejected by policy: user={} app={}",
            principal.subject(), app);
        throw new LoginPolicyDeniedException(
            "Login policy denied principal " + principal.subject() + " for app " + app);
      }
    }

    // The context policy gets the same operation context as the login policy, so enter and exit of
    // impersonation can yield different bindings.
    var contextBinding = sessionContextPolicy
        .map(policy -> policy.issue(principal, app, context)).orElse(null);
    // Pending bindings are resolved later through activateSession, which works only on stored
    // sessions, so stateless mode cannot issue them.
    if (contextBinding != null && contextBinding.pending() && refreshSessionStore.isEmpty()) {
      throw new IllegalStateException("Pending activation requires a persistent Refresh Session store");
    }
    // The same id is written into the access-token claims, used as the stored session's primary
    // key and returned in LoginResult, which is what lets logout and revocation blacklist it.
    String sessionId = UUID.randomUUID().toString();
    Map<String, Object> tokenClaims = new HashMap<>();
    tenantIdOf(principal).ifPresent(tenantId -> tokenClaims.put("tenantId", tenantId));
    tokenClaims.put("sessionId", sessionId);
    putContextClaims(tokenClaims, contextBinding);
    // Without a profile the policy id is always exposed as acting_policy. Under a profile it is
    // added only for impersonation, and plain or delegated tokens omit it.
    if (policyBinding != null && (familyProfile == null || actorSubject != null))
      tokenClaims.put("acting_policy", policyBinding.policy());
    // Delegation is consulted only for self sessions; an impersonation token never also carries
    // grantors.
    Optional<LoginActingContributor.ActingLogin> acting =
        actorSubject == null ? actingContributor.flatMap(contributor -> contributor.contribute(principal.subject()))
            : Optional.empty();
    // Null selects the provider overloads that pick their own timestamps; under a profile the
    // token gets explicit issue and expiry instants.
    var accessExpiresAt = familyProfile == null ? null : accessExpiry(now, policyBinding);
    String accessToken;
    // Impersonation wins over delegation, and the plain token is used when neither applies.
    if (actorSubject != null) {
      accessToken = familyProfile == null
              ? jwtTokenProvider.generateImpersonationToken(principal, actorSubject, tokenClaims)
              : jwtTokenProvider.generateImpersonationToken(principal, actorSubject, tokenClaims,
                      now, accessExpiresAt);
    } else if (acting.isPresent()) {
      var actingLogin = acting.get();
      // Under a profile the contributor may not swap the account subject, so grantors can only act
      // on behalf of this subject.
      requireEffectivePrincipal(actingLogin.effectivePrincipal(), principal);
      accessToken = familyProfile == null
              ? jwtTokenProvider.generateDelegationToken(
                      actingLogin.effectivePrincipal(), actingLogin.grantors(), tokenClaims)
              : jwtTokenProvider.generateDelegationToken(
                      actingLogin.effectivePrincipal(), actingLogin.grantors(), tokenClaims,
                      now, accessExpiresAt);
    } else {
      accessToken = familyProfile == null
              ? jwtTokenProvider.generateToken(principal, tokenClaims)
              : jwtTokenProvider.generateToken(principal, tokenClaims, now, accessExpiresAt);
    }

    final String refreshToken;
    try {
      // The store decides the kind of refresh credential: an opaque value for persistent mode, a
      // JWT carrying the same claims for stateless mode.
      refreshToken = refreshSessionStore.isPresent()
          ? createRefreshSession(refreshSessionStore.get(), sessionId, principal, actorSubject,
              sessionOptions, policyBinding, contextBinding)
          : legacyRefreshToken(authentication, tokenClaims, acting);
    } catch (RuntimeException exception) {
      // Stateful refresh creation failed before the Session became usable.
      SecurityContextHolder.clearContext();
      throw exception;
    }

    log.info("[AUDIT] Login successful: {}", principal.subject());
    return new LoginResult(accessToken, refreshToken, principal, acting, sessionOptions, UUID.fromString(sessionId), contextBinding);
  }

  // Persists the new session with only the credential's hash and selector hash, and returns the
  // plain value. The idle expiry starts at a fresh clock reading, which can be slightly later than
  // the issueSession reading used for the deadline.
  private String createRefreshSession(RefreshSessionStore store, String sessionId, AuthPrincipal principal,
      String actorSubject, SessionOptions sessionOptions, SessionPolicyBinding policyBinding,
      SessionContextBinding contextBinding) {
    var now = clock.instant();
    var credential = refreshCredentialCodec.issue();
    store.create(new RefreshSessionStore.NewSession(
        UUID.fromString(sessionId),
        principal.subject(),
        tenantIdOf(principal).orElse(null),
        actorSubject,
        credential.hash(),
        credential.selectorHash(),
        sessionOptions.remembered(),
        sessionOptions.idleTimeout(),
        now.plus(sessionOptions.idleTimeout()),
        now,
        policyBinding,
        contextBinding));
    // Under a profile the row is read back, and the issuance fails if the store did not keep the
    // exact policy and context bindings, because refresh depends on them.
    if (familyProfile != null) {
      var stored = store.findBySessionId(UUID.fromString(sessionId)).orElseThrow(
          () -> new IllegalStateException("Session store did not persist the new family"));
      if (!Objects.equals(stored.policyBinding(), policyBinding)
          || !Objects.equals(stored.contextBinding(), contextBinding)) {
        throw new IllegalStateException("Session store discarded issuance policy or context metadata");
      }
    }
    return credential.value();
  }

  /**
   * Issues a stateless JWT refresh token. An acting login issues it for the
   * effective principal and adds its delegation grantors to the refresh claims.
   */
  private String legacyRefreshToken(Authentication authentication, Map<String, Object> extraClaims,
      Optional<LoginActingContributor.ActingLogin> acting) {
    // The access claims map is copied before grantor claims are added, so the map already used for
    // the access token is never changed.
    if (acting.isPresent()) {
      var actingLogin = acting.get();
      var delegationClaims = new HashMap<>(extraClaims);
      delegationClaims.putAll(ActingClaims.delegation(actingLogin.grantors()));
      return jwtTokenProvider.generateRefreshToken(actingLogin.effectivePrincipal(), delegationClaims);
    }
    // Without delegation the refresh JWT is built from the authentication and the same claims,
    // including sessionId, so legacy refresh can later check the blacklist.
    return jwtTokenProvider.generateRefreshToken(authentication, extraClaims);
  }

  /**
   * Validates the presented refresh credential, issues a new Access Token,
   * and rotates the credential (or reuses it in reusable mode). The stored
   * effective Session options are returned so remember-me and idle policy are
   * never forwarded from mutable request input.
   */
  @SuppressWarnings("PMD.CyclomaticComplexity")
  public RefreshResult refreshSession(String refreshCredential) {
    return refreshSession(refreshCredential, false, null);
  }

  public RefreshResult refreshSession(String refreshCredential, UUID expectedFamilyId) {
    return refreshSession(refreshCredential, false, expectedFamilyId);
  }

  // Shared by refresh and activation. Order: reject a blank credential, use the stateless path
  // without a store, find and verify the credential, match the family, check profile, context,
  // revocation and expiry, reload principals, check policy, mint the access token, then reuse or
  // rotate the credential.
  private RefreshResult refreshSession(String refreshCredential, boolean activation,
      UUID expectedFamilyId) {
    if (refreshCredential == null || refreshCredential.isBlank()) {
      throw refreshRejected("Refresh credential is missing");
    }
    if (refreshSessionStore.isEmpty()) {
      // Stateless mode hands back the same refresh token and the service defaults, because no
      // stored options exist.
      return new RefreshResult(
          refresh(refreshCredential), refreshCredential, defaultSessionOptions);
    }
    var store = refreshSessionStore.get();
    var credentialHash = refreshCredentialCodec.hash(refreshCredential);
    var now = clock.instant();
    var session = findRefreshSession(store, refreshCredential, credentialHash)
        .orElseThrow(() -> refreshRejected("Refresh credential was not found"));
    // Runs before any other state check, so a stale credential revokes the family even if the
    // session is also expired.
    verifyCredential(store, session, refreshCredential);
    // Lets a caller holding an older family id learn that the credential now belongs to a
    // different family, without revoking anything.
    if (expectedFamilyId != null && !session.sessionId().equals(expectedFamilyId)) {
      throw new SessionChangedException();
    }
    requireProfile(session, now);
    requireSessionContext(session);
    if (session.revoked()) {
      throw refreshRejected("Refresh session has been revoked: " + session.sessionId());
    }
    if (session.expiredAt(now)) {
      // A session past its policy deadline is revoked and blacklisted; a session past only its
      // idle window is refused but left in the store.
      if (session.policyExpiredAt(now)) {
        // Expired rows are terminal, not merely observed in expired form.
        revokeSessionFamily(store, session, now, "session-policy-expired");
        throw refreshRejected("Refresh session policy has expired: " + session.sessionId());
      }
      throw refreshRejected("Refresh session idle window has expired: " + session.sessionId());
    }
    // A missing subject becomes null here and is caught by eligibleForRefresh, which revokes the
    // family instead of just failing.
    AuthPrincipal principal = (AuthPrincipal) principalLookup.findBySubject(session.subject())
        .orElse(null);
    requirePrincipal(principal);
    if (!eligibleForRefresh(principal)) {
      revokeSessionFamily(store, session, now, "principal-unavailable");
      log.warn("[AUDIT] Refresh rejected for ineligible or unavailable principal: {}", session.subject());
      throw refreshRejected(refreshEligibilityReason("principal", principal, session.subject()));
    }

    Map<String, Object> tokenClaims = new HashMap<>();
    tenantIdOf(principal).ifPresent(tenantId -> tokenClaims.put("tenantId", tenantId));
    tokenClaims.put("sessionId", session.sessionId().toString());
    putContextClaims(tokenClaims, session.contextBinding());
    if (session.policyBinding() != null && (familyProfile == null || session.actorSubject() != null))
      tokenClaims.put("acting_policy", session.policyBinding().policy());
    // For self sessions the subject stands in as actor, so required actor authorities are checked
    // against the subject's current authorities.
    AuthPrincipal actorPrincipal = principal;
    Optional<LoginActingContributor.ActingLogin> acting = Optional.empty();
    if (session.actorSubject() != null) {
      actorPrincipal = (AuthPrincipal) principalLookup.findBySubject(session.actorSubject()).orElse(null);
      requirePrincipal(actorPrincipal);
      if (!eligibleForRefresh(actorPrincipal)) {
        revokeSessionFamily(store, session, now, "actor-unavailable");
        log.warn("[AUDIT] Impersonation refresh rejected for unavailable actor: {}", session.actorSubject());
        throw refreshRejected(refreshEligibilityReason("actor", actorPrincipal, session.actorSubject()));
      }
    } else {
      acting = actingContributor.flatMap(contributor -> contributor.contribute(session.subject()));
    }
    var grantors = acting.map(LoginActingContributor.ActingLogin::grantors).orElseGet(List::of);
    // Runs before any token is minted; a denial revokes the family and throws, so no access token
    // escapes.
    revalidateSessionPolicy(store, session, principal, actorPrincipal, grantors, now);
    var accessExpiresAt = familyProfile == null ? null : accessExpiry(now, session.policyBinding());
    String accessToken;
    if (session.actorSubject() != null) {
      accessToken = familyProfile == null
              ? jwtTokenProvider.generateImpersonationToken(principal, session.actorSubject(), tokenClaims)
              : jwtTokenProvider.generateImpersonationToken(principal, session.actorSubject(),
                      tokenClaims, now, accessExpiresAt);
    } else if (acting.isPresent()) {
      var actingLogin = acting.get();
      requireEffectivePrincipal(actingLogin.effectivePrincipal(), principal);
      accessToken = familyProfile == null
              ? jwtTokenProvider.generateDelegationToken(
                      actingLogin.effectivePrincipal(), actingLogin.grantors(), tokenClaims)
              : jwtTokenProvider.generateDelegationToken(
                      actingLogin.effectivePrincipal(), actingLogin.grantors(), tokenClaims,
                      now, accessExpiresAt);
    } else {
      accessToken = familyProfile == null
              ? jwtTokenProvider.generateToken(principal, tokenClaims)
              : jwtTokenProvider.generateToken(principal, tokenClaims, now, accessExpiresAt);
    }
    // Reusable mode keeps the presented credential and only records a use, moving the idle expiry.
    // Activation always takes the rotation path below, so a fresh credential replaces the pending
    // one.
    if (!activation && refreshSessionRotationMode == RefreshSessionRotationMode.REUSABLE) {
      var use = store.use(new RefreshSessionStore.CredentialUse(
          session.sessionId(), credentialHash, now, nextIdleExpiry(session, now)));
      // Any other use result is refused, and the access token built above is discarded.
      if (use instanceof RefreshSessionStore.CredentialUsed used) {
        var active = used.session();
        log.info("[AUDIT] Access token refreshed from reusable session family for {}", session.subject());
        return new RefreshResult(
            accessToken, refreshCredential, new SessionOptions(active.remembered(), active.idleTimeout()));
      }
      throw refreshRejected("Reusable refresh credential use was rejected: " + use);
    }
    // Activation issues an unrelated new credential, while normal refresh derives the next one
    // from the presented credential through the codec.
    var issued = activation
        ? refreshCredentialCodec.issue() : refreshCredentialCodec.rotate(refreshCredential);
    // The rotation passes the generation and hash that were read, so a concurrent refresh that
    // already rotated makes this call lose.
    var rotation = store.rotate(new RefreshSessionStore.Rotation(
        session.sessionId(), session.generation(), credentialHash, issued.hash(),
        issued.selectorHash(), now, nextIdleExpiry(session, now)));
    if (rotation instanceof RefreshSessionStore.Rotated rotated) {
      var active = rotated.session();
      log.info("[AUDIT] Access token refreshed from session family for {}", session.subject());
      return new RefreshResult(accessToken, issued.value(),
          new SessionOptions(active.remembered(), active.idleTimeout()));
    }
    // Only CONFLICT revokes and blacklists. Other rejection reasons just throw, leaving the family
    // as it is.
    if (rotation instanceof RefreshSessionStore.RotationRejected rejected
        && rejected.reason() == RefreshSessionStore.RotationRejection.CONFLICT) {
      // Lost-update conflict reveals replay; invalidate the surviving
      // family and its already issued Access Token.
      store.revoke(session.sessionId(), now, "refresh-credential-replay");
      tokenBlacklistStore.add(session.sessionId().toString());
      log.warn("[AUDIT] Refresh credential replay detected; session family revoked: {}",
          session.sessionId());
    }
    throw refreshRejected("Refresh credential rotation was rejected: " + rotation);
  }

  // Turns a pending session, created with a pending context binding, into a live one and returns
  // its first rotated credential. Under a profile the session and both principals are checked
  // before the store transition.
  public RefreshResult activateSession(String credential, String context, String app) {
    requireText(credential, "credential");
    var store = refreshSessionStore.orElseThrow(
        () -> new IllegalStateException("Activation requires a persistent store"));
    if (familyProfile != null) {
      var pending = store.findByCredentialHash(refreshCredentialCodec.hash(credential))
          .orElseThrow(() -> refreshRejected("Entry transition is invalid or expired"));
      requireProfile(pending, clock.instant());
      var principal = (AuthPrincipal) principalLookup.findBySubject(pending.subject())
          .orElseThrow(() -> refreshRejected("Pending principal is unavailable"));
      requirePrincipal(principal);
      requireInteractiveEligibility(principal);
      if (pending.actorSubject() != null) {
        final var actor = (AuthPrincipal) principalLookup.findBySubject(pending.actorSubject())
            .orElseThrow(() -> refreshRejected("Pending actor is unavailable"));
        requirePrincipal(actor);
        requireInteractiveEligibility(actor);
      }
    }
    // The store's pending transition gets the caller's context and app; an empty result means no
    // pending session matched this credential hash.
    store.activatePending(refreshCredentialCodec.hash(credential), context, app, clock.instant())
        .orElseThrow(() -> refreshRejected("Entry transition is invalid or expired"));
    // Activation true makes refreshSession issue a brand new credential even in reusable mode. The
    // session is still re-verified, including requireSessionContext.
    return refreshSession(credential, true, null);
  }

  // A pending binding blocks every refresh until activation. The policy's requireCurrent check is
  // applied to whatever binding the session holds, including null.
  private void requireSessionContext(RefreshSessionStore.Session session) {
    if (session.contextBinding() != null && session.contextBinding().pending()) {
      throw refreshRejected("Session requires entry activation");
    }
    sessionContextPolicy.ifPresent(policy -> policy.requireCurrent(session.contextBinding()));
  }

  // Adds credentialContext for every binding, and credentialActivationRequired only while the
  // binding is pending.
  private static void putContextClaims(Map<String, Object> claims, SessionContextBinding binding) {
    if (binding == null) {
      return;
    }
    claims.put("credentialContext", binding.value());
    if (binding.pending()) {
      claims.put("credentialActivationRequired", true);
    }
  }

  // The selector hash, when the codec can derive one, finds the session even after rotation
  // changed the full hash; that is what lets verifyCredential detect a replay. Otherwise the
  // lookup falls back to the full credential hash.
  private Optional<RefreshSessionStore.Session> findRefreshSession(
      RefreshSessionStore store, String refreshCredential, String credentialHash) {
    var bySelector = refreshCredentialCodec.selectorHash(refreshCredential)
        .flatMap(store::findByCredentialSelectorHash);
    return bySelector.isPresent() ? bySelector : store.findByCredentialHash(credentialHash);
  }

  // Returns 0 in stateless mode, otherwise the number of sessions the store reports revoked. Each
  // is blacklisted so outstanding access tokens for it are refused.
  public int revokeSessionsByPolicy(String policy, String reference, String reason) {
    requireText(policy, "policy");
    requireText(reason, "reason");
    if (refreshSessionStore.isEmpty()) return 0;
    var revoked = refreshSessionStore.get().revokeByPolicy(
        policy, reference, clock.instant(), reason);
    revoked.forEach(sessionId -> tokenBlacklistStore.add(sessionId.toString()));
    return revoked.size();
  }

  public int revokeSessionsByPrincipal(String subject, String reason) {
    requireText(subject, "subject");
    requireText(reason, "reason");
    // orElseThrow without a supplier throws NoSuchElementException in stateless mode.
    var revoked = refreshSessionStore.orElseThrow().revokeByPrincipal(
            subject, clock.instant(), reason);
    revoked.forEach(id -> tokenBlacklistStore.add(id.toString()));
    return revoked.size();
  }

  // Under a profile the idle expiry is pinned to the hard deadline and never slides; otherwise it
  // slides. Example: idle 30 min, refresh at 10:00 gives 10:30.
  private Instant nextIdleExpiry(RefreshSessionStore.Session session, Instant now) {
    return familyProfile == null
        ? now.plus(session.idleTimeout()) : session.policyBinding().validUntil();
  }

  // A session found by selector whose stored hash differs from the presented credential means an
  // older credential of the family was replayed, so the whole family is revoked and blacklisted.
  // Revocation and expiry are then checked against separate clock readings.
  private void verifyCredential(
      RefreshSessionStore store, RefreshSessionStore.Session session, String refreshCredential) {
    if (!session.credentialHash().equals(refreshCredentialCodec.hash(refreshCredential))) {
      // A stale fingerprint is replay; revoke the family before rejecting.
      revokeSessionFamily(store, session, clock.instant(), "refresh-credential-replay");
      throw refreshRejected("Refresh credential replay detected");
    }
    if (session.revoked()) {
      throw refreshRejected("Refresh session is not active");
    }
    if (session.expiredAt(clock.instant())) {
      if (session.policyExpiredAt(clock.instant())) {
        revokeSessionFamily(store, session, clock.instant(), "session-policy-expired");
        throw refreshRejected("Refresh session policy has expired: " + session.sessionId());
      }
      throw refreshRejected("Refresh session idle window has expired: " + session.sessionId());
    }
  }

  /** Project verified Session metadata for a login result without extending the Session. */
  public SessionMetadata describe(LoginResult issued) {
    // Besides the token-level checks, the result's own session id and principal subject must match
    // the verified claims, so a mismatched LoginResult cannot be described.
    var metadata = describe(issued.accessToken());
    var claims = jwtTokenProvider.getClaimsFromJwt(issued.accessToken(), clock);
    if (!metadata.sessionId().equals(issued.sessionId())
        || !claims.getSubject().equals(issued.principal().subject())) {
      throw new IllegalStateException("Login result differs from its verified Access metadata");
    }
    return metadata;
  }

  /** Project current Session metadata after a successful compatible refresh. */
  public SessionMetadata describe(RefreshResult refreshed) {
    return describe(refreshed.accessToken());
  }

  // The token must verify as an interactive access token, and its session must exist in the store,
  // fit the profile, be live and agree on subject, tenant and actor. Its expiry must not pass the
  // policy deadline. Example: deadline 12:00 with token expiry 12:00:00 passes, 12:00:01 fails.
  private SessionMetadata describe(String token) {
    var claims = jwtTokenProvider.getClaimsFromJwt(token, clock);
    if (!"access".equals(claims.get("tokenType")) || !"interactive".equals(claims.get("sessionKind"))) {
      throw new IllegalStateException("Metadata requires an interactive Access Token");
    }
    var id = UUID.fromString(claims.get("sessionId", String.class));
    // Both orElseThrow calls throw NoSuchElementException: the first without a store, the second
    // when the session id is unknown.
    var session = refreshSessionStore.orElseThrow().findBySessionId(id).orElseThrow();
    requireProfile(session, clock.instant());
    if (session.revoked() || session.expiredAt(clock.instant())
        || !session.subject().equals(claims.getSubject())
        || !Objects.equals(session.tenantId(), claims.get("tenantId", String.class))
        || !Objects.equals(session.actorSubject(), claims.get("actor", String.class))
        || claims.getIssuedAt() == null || claims.getExpiration() == null) {
      throw new IllegalStateException("Access metadata differs from its authoritative Session family");
    }
    var deadline = session.policyBinding() == null ? null : session.policyBinding().validUntil();
    var expiry = claims.getExpiration().toInstant();
    if ((deadline != null && expiry.isAfter(deadline)) || !expiry.isAfter(clock.instant())) {
      throw new IllegalStateException("Access metadata exceeds its Session deadline");
    }
    return new SessionMetadata(id, claims.getIssuedAt().toInstant(), expiry, deadline);
  }

  // Two gates, in order. First the actor must still hold every authority the binding requires
  // (required {A, B} against current {A} fails). Then the optional eligibility policy must return
  // a non-null eligible decision. Either denial revokes the family and throws.
  private void revalidateSessionPolicy(
      RefreshSessionStore store, RefreshSessionStore.Session session, AuthPrincipal subjectPrincipal,
      AuthPrincipal actorPrincipal, List<String> grantors, Instant now) {
    var binding = session.policyBinding();
    if (binding != null && !binding.requiredActorAuthorities().isEmpty()) {
      // Authorities are compared as strings from getAuthority, so the required set must use the
      // same strings.
      var currentAuthorities = actorPrincipal.getAuthorities().stream()
          .map(grantedAuthority -> grantedAuthority.getAuthority())
          .collect(Collectors.toSet());
      if (!currentAuthorities.containsAll(binding.requiredActorAuthorities())) {
        denySessionPolicy(store, session, now, "actor-authority-revoked");
      }
    }
    if (sessionEligibilityPolicy.isEmpty()) {
      return;
    }
    var decision = sessionEligibilityPolicy.get().revalidate(new SessionEligibilityPolicy.Context(
        session, subjectPrincipal, actorPrincipal, grantors, now));
    if (decision == null) {
      throw new IllegalStateException("SessionEligibilityPolicy must return a decision");
    }
    if (!decision.eligible()) {
      log.warn("[AUDIT] Refresh rejected by session policy: session={} policy={} reason={}",
          session.sessionId(), binding == null ? null : binding.policy(), decision.reason());
      denySessionPolicy(store, session, now, "session-policy-denied");
    }
  }

  // Always throws after revoking, so callers never continue past a denial.
  private void denySessionPolicy(
      RefreshSessionStore store, RefreshSessionStore.Session session, Instant now, String reason) {
    revokeSessionFamily(store, session, now, reason);
    throw refreshRejected("Refresh session policy rejected the session: " + reason);
  }

  // The store revoke stops future refreshes, and the blacklist entry stops access tokens already
  // issued with this session id.
  private void revokeSessionFamily(
      RefreshSessionStore store, RefreshSessionStore.Session session, Instant now, String reason) {
    store.revoke(session.sessionId(), now, reason);
    tokenBlacklistStore.add(session.sessionId().toString());
  }

  /**
   * Legacy stateless refresh: validate a refresh token and issue a new access token.
   *
   * <p>Checks the {@link TokenBlacklistStore} to ensure the session has not been revoked via logout.
   * If blacklisted, throws {@link BadCredentialsException}.
   *
   * <h4>Flow</h4>
   * <ol>
   *   <li>Validate refresh token signature and expiry</li>
   *   <li>Extract sessionId from refresh token</li>
   *   <li>If sessionId exists in blacklist, reject refresh</li>
   *   <li>Generate new access token with same sessionId</li>
   * </ol>
   *
   * @param refreshToken JWT refresh token
   * @return new access token JWT
   */
  @Deprecated
  public String refresh(String refreshToken) {
    // Bounded mode has no stateless tokens, so this path is closed rather than allowed to skip the
    // deadline checks.
    if (familyProfile != null) {
      throw refreshRejected("JWT Refresh is unavailable under the bounded Session profile");
    }
    // Validate refresh token
    jwtTokenProvider.refreshToken(refreshToken);

    // Extract sessionId and username for checks/new token
    String sessionId = jwtTokenProvider.getSessionIdFromJwt(refreshToken);

    // Check if session has been revoked (logged out)
    if (sessionId != null && tokenBlacklistStore.contains(sessionId)) {
      log.warn("[AUDIT] Refresh rejected: session {} is blacklisted", sessionId);
      throw new BadCredentialsException("Session has been revoked");
    }

    // Load current authorities to ensure permission changes are reapplied on renewal
    String username = jwtTokenProvider.getUsernameFromJwt(refreshToken);
    AuthPrincipal principal = (AuthPrincipal) principalLookup.findBySubject(username)
        .orElseThrow(() -> refreshRejected("Refresh token subject was not found: " + username));
    // Eligibility failures are refused here without any revocation, because stateless mode has no
    // family to revoke.
    if (!eligibleForRefresh(principal)) {
      log.warn("[AUDIT] Refresh rejected for ineligible or unavailable principal: {}", username);
      throw refreshRejected(refreshEligibilityReason("principal", principal, username));
    }

    Map<String, Object> tokenClaims = new HashMap<>();
    tenantIdOf(principal).ifPresent(tenantId -> tokenClaims.put("tenantId", tenantId));
    // Tokens without a sessionId produce an access token without one, which logout can only
    // blacklist by full token.
    if (sessionId != null) {
      tokenClaims.put("sessionId", sessionId);
    }

    // A subject with a delegation grant keeps acting after renewal.
    String accessToken = actingContributor.flatMap(contributor -> contributor.contribute(username))
        .map(actingLogin -> jwtTokenProvider.generateDelegationToken(
            actingLogin.effectivePrincipal(), actingLogin.grantors(), tokenClaims))
        .orElseGet(() -> jwtTokenProvider.generateToken(principal, tokenClaims));
    log.info("[AUDIT] Access token refreshed for {}", username);
    return accessToken;
  }

  // Boolean form of the eligibility checks used on refresh, where a failure revokes the family
  // before throwing; null counts as ineligible.
  private static boolean eligibleForRefresh(AuthPrincipal principal) {
    return principal != null
        && principal.interactiveLoginAllowed()
        && principal.isEnabled()
        && principal.isAccountNonLocked()
        && principal.isAccountNonExpired()
        && principal.isCredentialsNonExpired();
  }

  // Checks run in a fixed order and the first failure throws its matching Spring Security
  // exception, for example a disabled and locked account reports DisabledException.
  private static void requireInteractiveEligibility(AuthPrincipal principal) {
    Objects.requireNonNull(principal, "principal must not be null");
    if (!principal.interactiveLoginAllowed()) {
      throw new BadCredentialsException(
          "Principal is not eligible for interactive login: " + principal.subject());
    }
    if (!principal.isEnabled()) {
      throw new DisabledException("Account is disabled: " + principal.subject());
    }
    if (!principal.isAccountNonLocked()) {
      throw new LockedException("Account is locked: " + principal.subject());
    }
    if (!principal.isAccountNonExpired()) {
      throw new AccountExpiredException("Account is expired: " + principal.subject());
    }
    if (!principal.isCredentialsNonExpired()) {
      throw new CredentialsExpiredException("Credentials are expired: " + principal.subject());
    }
  }

  // Follows the same order as eligibleForRefresh, so the message names the first failing check.
  // The last branch is reached only when credentials are expired, because callers call it only for
  // ineligible principals.
  private static String refreshEligibilityReason(String role, AuthPrincipal principal, String subject) {
    if (principal == null) {
      return "Refresh session " + role + " was not found: " + subject;
    }
    if (!principal.interactiveLoginAllowed()) {
      return "Refresh session " + role + " is not eligible for interactive login: " + subject;
    }
    if (!principal.isEnabled()) {
      return "Refresh session " + role + " account is disabled: " + subject;
    }
    if (!principal.isAccountNonLocked()) {
      return "Refresh session " + role + " account is locked: " + subject;
    }
    if (!principal.isAccountNonExpired()) {
      return "Refresh session " + role + " account is expired: " + subject;
    }
    return "Refresh session " + role + " credentials are expired: " + subject;
  }

  private static RefreshSessionRejectedException refreshRejected(String reason) {
    return new RefreshSessionRejectedException(reason);
  }

  // Used by impersonation enter and exit. It verifies the credential like refresh, then records a
  // use without rotating, so the presented credential stays the session's current one. The session
  // returned is the store's post-use copy.
  private RefreshSessionStore.Session requireActiveSession(String refreshCredential) {
    if (refreshSessionStore.isEmpty() || refreshCredential == null || refreshCredential.isBlank()) {
      throw refreshRejected("Active refresh session credential is unavailable");
    }
    var store = refreshSessionStore.get();
    var credentialHash = refreshCredentialCodec.hash(refreshCredential);
    var now = clock.instant();
    var session = findRefreshSession(store, refreshCredential, credentialHash)
        .orElseThrow(() -> refreshRejected("Active refresh session was not found"));
    verifyCredential(store, session, refreshCredential);
    requireProfile(session, now);
    // Unlike refresh, a missing principal here passes requirePrincipal, and no eligibility check
    // runs at this point.
    requirePrincipal((AuthPrincipal) principalLookup.findBySubject(session.subject()).orElse(null));
    if (session.actorSubject() != null) {
      requirePrincipal((AuthPrincipal) principalLookup.findBySubject(session.actorSubject()).orElse(null));
    }
    requireSessionContext(session);
    // Exchange-time replay must lose the same compare-and-swap race as
    // refresh; a stale fingerprint can no longer replace a rotated one.
    var usage = store.use(new RefreshSessionStore.CredentialUse(
        session.sessionId(), credentialHash, now, nextIdleExpiry(session, now)));
    if (usage instanceof RefreshSessionStore.CredentialUsed used) {
      return used.session();
    }
    throw refreshRejected("Active refresh session credential use was rejected: " + usage);
  }

  // Runs after the replacement session was issued. Anything but REVOKED throws, and the blacklist
  // entry is added only after a confirmed revoke.
  private void revokeReplacedSession(RefreshSessionStore.Session session) {
    var result = refreshSessionStore.orElseThrow()
        .revoke(session.sessionId(), clock.instant(), "identity-switch");
    if (result != RefreshSessionStore.RevocationResult.REVOKED) {
      throw refreshRejected("Replaced refresh session could not be revoked: " + result);
    }
    tokenBlacklistStore.add(session.sessionId().toString());
  }

  // Null and whitespace-only values are both rejected with IllegalArgumentException.
  private static void requireText(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
  }

  /**
   * Performs logout by revoking the presented access token's session.
   *
   * <p>This method:
   * <ol>
   *   <li>Extracts sessionId from the access token</li>
   *   <li>Adds sessionId to TokenBlacklistStore</li>
   *   <li>Any future refresh with this sessionId will be rejected</li>
   * </ol>
   *
   * <p><strong>ONLY revokes the current session.</strong> Other sessions remain valid.
   * This allows multi-device login where each device has its own session.
   *
   * @param accessToken the access token to revoke
   */
  public void logout(String accessToken) {
    logout(accessToken, null);
  }

  // Resolves the session id from the access token, or from the refresh credential when that gives
  // none, and revokes it in the store. The finally blocks blacklist the access token and clear the
  // security context even if lookup or revocation throws.
  public void logout(String accessToken, String refreshCredential) {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication != null) {
      log.info("[AUDIT] User logged out: {}", authentication.getName());
    }
    try {
      var sessionId = sessionIdFromAccessToken(accessToken);
      // Falls back to the refresh credential only when the access token yields no id and a store
      // exists.
      if (sessionId == null && refreshCredential != null && !refreshCredential.isBlank()
          && refreshSessionStore.isPresent()) {
        var credentialHash = refreshCredentialCodec.hash(refreshCredential);
        sessionId = findRefreshSession(
            refreshSessionStore.get(), refreshCredential, credentialHash)
            .map(RefreshSessionStore.Session::sessionId).orElse(null);
      }
      // Revoke result is ignored, so logging out an already revoked or unknown session does not
      // fail.
      if (sessionId != null && refreshSessionStore.isPresent()) {
        refreshSessionStore.get().revoke(sessionId, clock.instant(), "logout");
        log.debug("Refresh session {} revoked", sessionId);
      }
    } finally {
      try {
        blacklistAccessToken(accessToken);
      } finally {
        SecurityContextHolder.clearContext();
      }
    }
  }

  /** Logout that first verifies the presented tokens still belong to the expected family, so a replacement is not revoked. */
  public void logout(String accessToken, String refreshCredential, UUID expectedFamilyId) {
    // Guards against logging out a replacement family. A live refresh session from another family,
    // or an access token whose session differs from the expected or current family, throws
    // SessionChangedException before anything is revoked.
    Objects.requireNonNull(expectedFamilyId, "Known family is required for logout");
    var accessSessionId = accessToken == null ? null : sessionIdFromAccessToken(accessToken);
    var store = refreshSessionStore.orElseThrow();
    var current = refreshCredential == null || refreshCredential.isBlank() ? null
        : findRefreshSession(store, refreshCredential, refreshCredentialCodec.hash(refreshCredential)).orElse(null);
    // A revoked or expired session found by the credential does not block logout even if it
    // belongs to another family.
    if (current != null && !current.revoked() && !current.expiredAt(clock.instant())
        && !current.sessionId().equals(expectedFamilyId)) {
      throw new SessionChangedException();
    }
    if (accessSessionId != null && (!accessSessionId.equals(expectedFamilyId)
        || (current != null && !accessSessionId.equals(current.sessionId())))) {
      throw new SessionChangedException();
    }
    // With neither token resolving to a session there is nothing to revoke, so the call returns
    // without touching the blacklist or security context.
    if (current == null && accessSessionId == null) return;
    logout(accessToken, refreshCredential);
  }

  // Under a profile the token is fully verified and must be an interactive access token; otherwise
  // only the session-id claim is read. Any parse or verify failure is logged and yields null.
  private UUID sessionIdFromAccessToken(String accessToken) {
    if (accessToken == null) return null;
    try {
      if (familyProfile != null) {
        var claims = jwtTokenProvider.getClaimsFromJwt(accessToken, clock);
        return "access".equals(claims.get("tokenType"))
            && "interactive".equals(claims.get("sessionKind"))
            ? UUID.fromString(claims.get("sessionId", String.class)) : null;
      }
      var value = jwtTokenProvider.getSessionIdFromJwt(accessToken);
      return value == null ? null : UUID.fromString(value);
    } catch (Exception exception) {
      log.warn("Failed to parse access token for refresh session revocation", exception);
    }
    return null;
  }

  // Non-tenant principals and tenant-aware ones with a null tenant id both yield empty, so no
  // tenantId claim is written.
  private static Optional<String> tenantIdOf(AuthPrincipal principal) {
    return principal instanceof TenantAwareUserDetails tenantAware
        ? Optional.ofNullable(tenantAware.getTenantId())
        : Optional.empty();
  }

  // Blacklists by session id when the token has one, otherwise by the full token string, including
  // when parsing fails. A null token is ignored.
  private void blacklistAccessToken(String accessToken) {
    if (accessToken != null) {
      try {
        String sessionId = jwtTokenProvider.getSessionIdFromJwt(accessToken);
        if (sessionId != null) {
          tokenBlacklistStore.add(sessionId);
          log.debug("Session {} added to blacklist", sessionId);
        } else {
          tokenBlacklistStore.add(accessToken);
          log.debug("Legacy token added to blacklist (no sessionId)");
        }
      } catch (Exception e) {
        log.warn("Failed to parse token for session ID, blacklisting entire token", e);
        tokenBlacklistStore.add(accessToken);
      }
    }
  }
}
