/*
 * Implements in-memory access-session endpoints on top of a refresh session store. handle checks
 * the method, the protocol value, the body size and the JSON object shape, purges expired state,
 * then dispatches on the action name. issue creates a store session bound to the mock policy,
 * remembers its access TTL and claims, and registers an access token by hash. Repeating a
 * requestId within the replay window returns a replay answer instead of issuing again. refresh
 * rotates the refresh credential and mints a new token, inspect resolves a bearer token to its
 * principal, and revoke ends the current session or a subject's sessions. Every failure becomes a
 * problem-style body with a status and an error code.
 */
package io.ixlatra.appfuse.security.auth.mock;

import io.ixlatra.appfuse.security.auth.RefreshCredentialCodec;
import io.ixlatra.appfuse.security.auth.RefreshSessionStore;
import io.ixlatra.appfuse.security.auth.SessionPolicyBinding;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import tools.jackson.databind.json.JsonMapper;

final class MockAccessSessions {
    /**
     * credential is the new refresh credential value to hand back, null when none was issued;
     * clearCookie asks the caller to drop the existing one.
     */
    record Result(int status, Map<String, Object> body, String credential, boolean clearCookie) { }
    private static final String POLICY="mock-access-session";
    /**
     * Claim names that issue rejects, so that client claims cannot reuse these names.
     */
    private static final Set<String> RESERVED=Set.of("sub","subject","familyId","sessionId","sessionKind","actor",
        "actorSubject","grantors","tokenType","iat","exp","issuedAt","accessExpiresAt","sessionExpiresAt",
        "__proto__","prototype","constructor");
    private record Replay(String fingerprint, Instant expiresAt) { }
    private record AccessData(Duration ttl, Map<String,Object> claims) { }
    private final MockRefreshSessionStore store; private final RefreshCredentialCodec codec; private final Clock clock;
    private final MockAccessSessionOptions options; private final JsonMapper mapper=JsonMapper.builder().build();
    /**
     * metadata marks which store sessions this class created, by session id; access maps a token
     * hash to its principal; replays maps a requestId to its fingerprint and expiry.
     */
    private final Map<UUID,AccessData> metadata=new HashMap<>(); private final Map<String,Map<String,Object>> access=new HashMap<>();
    private final Map<String,Replay> replays=new HashMap<>();
    MockAccessSessions(MockRefreshSessionStore store,RefreshCredentialCodec codec,Clock clock,MockAccessSessionOptions options) {
        this.store=store;this.codec=codec;this.clock=clock;this.options=options;}
    /**
     * True only when the credential resolves to a session whose policy binding is this class's
     * policy.
     */
    boolean accessMode(String credential){RefreshSessionStore.Session family=find(credential);return family!=null
        &&family.policyBinding()!=null&&POLICY.equals(family.policyBinding().policy());}
    Result handle(String action,String body,String credential,String authorization,String protocol,String method){
        // Computed before the try so the error path can decide whether to clear the cookie; a
        // legacy credential belongs to a session under another policy.
        RefreshSessionStore.Session existing=find(credential);boolean legacy=existing!=null&&!accessMode(credential);
        try{if(!"POST".equals(method))throw new Failure(405,"method-not-allowed");
            // inspect is the only action exempt from the protocol check.
            if(!"inspect".equals(action)&&!"1".equals(protocol))throw new Failure(409,"session-client-upgrade-required");
            Object parsed;
            // The limit counts UTF-8 bytes, not characters; a null or empty body parses as an
            // empty object, and any parse or size error becomes a 400.
            try{if(body!=null&&body.getBytes(StandardCharsets.UTF_8).length>65_536)throw invalid();
                parsed=mapper.readValue(body == null || body.isEmpty() ? "{}" : body, Object.class);}catch(RuntimeException exception){throw invalid();}
            // Cleanup runs only after the body is shown to be a JSON object.
            Map<String,Object> input=object(parsed);cleanup();
            return switch(action){case "issue"->issue(input,credential);case "refresh"->refresh(input,credential);
                case "inspect"->inspect(input,authorization);case "revoke"->revoke(input,credential,legacy);
                default->throw new Failure(404,"not-found");};
        }catch(Failure failure){boolean clear="refresh".equals(action)&&failure.status==401&&!legacy;
            return new Result(failure.status,Map.of("type","urn:appfuse:error:"+failure.code,"title",failure.code,
                "status",failure.status,"errorCode",failure.code),null,clear);}
        catch(RuntimeException ignored){return new Result(500,Map.of("type","urn:appfuse:error:internal-error",
            "title","internal-error","status",500,"errorCode","internal-error"),null,false);}}
    private Result issue(Map<String,Object> input,String previousCredential){
        // exact only rejects extra keys; missing ones fail later in text, object or seconds.
        exact(input,"requestId","subject","claims","accessTtlSeconds","sessionTtlSeconds","remembered");
        String key=text(input.get("requestId"));String subject=text(input.get("subject"));
        Map<String,Object> claims=object(input.get("claims"));Duration ttl=seconds(input.get("accessTtlSeconds"),options.maxAccessTtl());
        Duration lifetime=seconds(input.get("sessionTtlSeconds"),options.maxSessionTtl());
        // remembered must be present and exactly Boolean false, and the access TTL may not exceed
        // the session lifetime.
        if(!Boolean.FALSE.equals(input.get("remembered"))||ttl.compareTo(lifetime)>0)throw invalid();
        claims.forEach((name,value)->{if(RESERVED.contains(name)||(value!=null&&!(value instanceof String)
            &&!(value instanceof Boolean)&&!(value instanceof Number number&&Double.isFinite(number.doubleValue()))))throw invalid();});
        // Numbers become doubles so that 5 and 5.0 give the same fingerprint.
        claims.replaceAll((name,value)->value instanceof Number number?number.doubleValue():value);
        // The TreeMap sorts claims by name, so the same claims in a different order still match a
        // stored replay.
        String fingerprint=mapper.writeValueAsString(List.of(subject,new TreeMap<>(claims),ttl.getSeconds(),lifetime.getSeconds(),false));
        Replay replay=replays.get(key);
        // Same requestId with a different payload is a 409; an identical one returns 200 replayed,
        // with no new token or credential.
        if(replay!=null){if(!replay.fingerprint().equals(fingerprint))throw new Failure(409,"request-key-conflict");
            return new Result(200,Map.of("state","issued","replayed",true),null,false);}
        Instant now=clock.instant();RefreshCredentialCodec.IssuedCredential issued=codec.issue();
        UUID id=UUID.randomUUID();Instant deadline=now.plus(lifetime);
        // Deadlines later than 8,640,000,000,000,000 epoch milliseconds are rejected as invalid.
        if(deadline.toEpochMilli()>8_640_000_000_000_000L)throw invalid();
        SessionPolicyBinding binding=new SessionPolicyBinding(POLICY,null,deadline);
        RefreshSessionStore.NewSession session=new RefreshSessionStore.NewSession(id,subject,null,null,issued.hash(),
            issued.selectorHash(),false,lifetime,deadline,now,binding);
        AccessData data=new AccessData(ttl,immutable(claims));String token=accessToken();
        Map<String,Object> principal=principal(id,subject,data,now,deadline);
        // Whatever session the caller's current cookie resolves to, legacy or not, is revoked as
        // replaced once the new one exists.
        RefreshSessionStore.Session previous=find(previousCredential);
        store.create(session, Map.of());
        if(previous!=null)store.revoke(previous.sessionId(),now,"session-replaced");
        // The replay entry outlives the session, since the options force the window to be at least
        // the maximum session TTL.
        metadata.put(id,data);access.put(codec.hash(token),principal);replays.put(key,new Replay(fingerprint,now.plus(options.issuanceReplayWindow())));
        return new Result(201,issued(token,principal),issued.value(),false);}
    private Result refresh(Map<String,Object> input,String credential){
        // expectedFamilyId is optional, but if present it must be non-blank text.
        exact(input,"expectedFamilyId");String expected=input.containsKey("expectedFamilyId")?text(input.get("expectedFamilyId")):null;
        RefreshSessionStore.Session session=valid(credential,true);fence(session,expected);Instant now=clock.instant();
        // valid guarantees metadata holds this session id, so data is not null here.
        AccessData data=metadata.get(session.sessionId());RefreshCredentialCodec.IssuedCredential replacement=codec.rotate(credential);
        String token=accessToken();Map<String,Object> principal=principal(session.sessionId(),session.subject(),data,now,
            session.policyBinding().validUntil());
        RefreshSessionStore.RotationResult result=store.rotate(new RefreshSessionStore.Rotation(session.sessionId(),session.generation(),
            codec.hash(credential),replacement.hash(),replacement.selectorHash(),now,session.policyBinding().validUntil()));
        // If the store does not report Rotated, the freshly minted token is never registered.
        if(!(result instanceof RefreshSessionStore.Rotated))throw new Failure(401,"refresh-session-invalid");
        // Earlier access tokens stay valid until their own access expiry.
        access.put(codec.hash(token),principal);return new Result(200,issued(token,principal),replacement.value(),false);}
    private Result inspect(Map<String,Object> input,String authorization){
        // The scheme is matched case-insensitively over its 7 characters, and the rest of the
        // header is the token.
        exact(input);String token=authorization!=null&&authorization.regionMatches(true,0,"Bearer ",0,7)?
            authorization.substring(7):"";Map<String,Object> principal=token.isBlank()?null:access.get(codec.hash(token));
        // The family is looked up on every call, so revoking or expiring it invalidates its access
        // tokens at once.
        RefreshSessionStore.Session family=principal==null?null:store.findBySessionId(UUID.fromString((String) principal.get("familyId"))).orElse(null);
        // Access expiry is exclusive: a token whose accessExpiresAt equals now is rejected.
        if(principal==null||family==null||family.revoked()||family.expiredAt(clock.instant())
            ||!Instant.parse((String) principal.get("accessExpiresAt")).isAfter(clock.instant()))
            throw new Failure(401,"access-token-invalid");
        return new Result(200,principal,null,false);}
    private Result revoke(Map<String,Object> input,String credential,boolean legacy){
        String scope=text(input.get("scope"));
        // Only the subject's sessions that this class created are revoked; the cookie is cleared
        // only if the caller's own access-mode session belongs to that subject.
        if("subject".equals(scope)){exact(input,"scope","subject");String subject=text(input.get("subject"));
            RefreshSessionStore.Session current=find(credential);
            boolean clear=current!=null&&accessMode(credential)&&subject.equals(current.subject());
            for(RefreshSessionStore.Session session:store.findBySubject(subject))
                if(metadata.containsKey(session.sessionId()))store.revoke(session.sessionId(),clock.instant(),"subject-logout");
            return new Result(200,Map.of("revoked",true),null,clear);}
        // Any other scope, or a missing expectedFamilyId, is a 400.
        exact(input,"scope","expectedFamilyId");if(!"current".equals(scope))throw invalid();
        String expected=text(input.get("expectedFamilyId"));
        if(legacy)throw new Failure(401,"refresh-session-invalid");
        RefreshSessionStore.Session current=find(credential);
        if(current!=null&&!accessMode(credential))throw new Failure(401,"refresh-session-invalid");
        // A missing, revoked or expired session still returns 200 and clears the cookie, so
        // repeated logout succeeds.
        if(current!=null&&!current.revoked()&&!current.expiredAt(clock.instant())){
            // rotating is false, so a credential matched only by selector can still log out
            // without triggering replay revocation.
            RefreshSessionStore.Session session=valid(credential,false);fence(session,expected);
            store.revoke(session.sessionId(),clock.instant(),"logout");}
        return new Result(200,Map.of("revoked",true),null,true);}
    private RefreshSessionStore.Session valid(String credential,boolean rotating){
        RefreshSessionStore.Session session=find(credential);
        if(session==null||!accessMode(credential)||session.revoked()||session.expiredAt(clock.instant())||!metadata.containsKey(session.sessionId()))
            throw new Failure(401,"refresh-session-invalid");
        // A session found by selector whose current hash differs means an older credential was
        // presented, so the whole session is revoked.
        if(rotating&&!session.credentialHash().equals(codec.hash(credential))){
            store.revoke(session.sessionId(),clock.instant(),"credential-replay");throw new Failure(401,"refresh-session-invalid");}
        return session;}
    private RefreshSessionStore.Session find(String credential){return credential==null||credential.isBlank()?null:
        store.findByCredentialHash(codec.hash(credential)).or(()->codec.selectorHash(credential).flatMap(store::findByCredentialSelectorHash)).orElse(null);}
    /**
     * Drops replays and access tokens expired at or before now, lets the store delete expired
     * sessions, then forgets metadata for ids the store no longer has.
     */
    private void cleanup(){Instant now=clock.instant();replays.values().removeIf(r->!r.expiresAt().isAfter(now));
        access.values().removeIf(p->!Instant.parse((String) p.get("accessExpiresAt")).isAfter(now));store.deleteExpired(now);
        metadata.keySet().removeIf(id->store.findBySessionId(id).isEmpty());}
    /**
     * A null expected value skips the check; a different session id gives 409.
     */
    private void fence(RefreshSessionStore.Session session,String expected){if(expected!=null&&!session.sessionId().toString().equals(expected))
        throw new Failure(409,"session-changed");}
    /**
     * The token is only ever stored by its hash, in the access map.
     */
    private String accessToken(){return "ma1."+codec.issue().value();}
    /**
     * Access expiry is capped at the session deadline: with now 12:00, a 900-second TTL and a
     * 12:10 deadline, accessExpiresAt is 12:10.
     */
    private static Map<String,Object> principal(UUID id,String subject,AccessData data,Instant now,Instant deadline){Instant expires=now.plus(data.ttl());
        if(expires.isAfter(deadline))expires=deadline;return Map.of("subject",subject,"familyId",id.toString(),"claims",data.claims(),
        "issuedAt",now.toString(),"accessExpiresAt",expires.toString(),"sessionExpiresAt",deadline.toString());}
    private static Map<String,Object> issued(String token,Map<String,Object> principal){return Map.of("state","issued","replayed",false,
        "accessToken",token,"principal",principal);}
    private static Map<String,Object> immutable(Map<String,Object> input){return Collections.unmodifiableMap(new LinkedHashMap<>(input));}
    /**
     * Returns a mutable insertion-ordered copy, which issue relies on when it rewrites claim
     * values; non-string keys are rejected.
     */
    private static Map<String,Object> object(Object input){if(!(input instanceof Map<?,?> source))throw invalid();LinkedHashMap<String,Object> result=new LinkedHashMap<>();
        source.forEach((key,value)->{if(!(key instanceof String name))throw invalid();result.put(name,value);});return result;}
    private static void exact(Map<String,Object> input,String... allowed){if(!Set.of(allowed).containsAll(input.keySet()))throw invalid();}
    private static String text(Object value){if(!(value instanceof String text)||text.isBlank())throw invalid();return text;}
    /**
     * The number must be a positive integral value no larger than max: 900.0 gives 900 seconds,
     * while 900.5 and 0 are rejected.
     */
    private static Duration seconds(Object value,Duration max){if(!(value instanceof Number number)||!Double.isFinite(number.doubleValue())||number.doubleValue()!=number.longValue()
        ||number.longValue()<=0||number.longValue()>max.getSeconds())throw invalid();return Duration.ofSeconds(number.longValue());}
    private static Failure invalid(){return new Failure(400,"invalid-access-session-request");}
    /**
     * status and code feed the error body built in handle.
     */
    private static final class Failure extends RuntimeException{final int status;final String code;Failure(int status,String code)
        {super(code);this.status=status;this.code=code;}}}
