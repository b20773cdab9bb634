/*
 * Builds compact JWT strings: the header and the claims are JSON objects, each base64url-encoded
 * without padding and joined by dots. createTokenJwt signs "header.claims" with SHA256withRSA,
 * using a PKCS#8 key parsed from PEM. createDeviceJwt uses alg "none" and ends with an empty
 * signature part. Both share createClaims, whose iat and exp are seconds taken from the
 * IServerClock, so tokens follow server time rather than the device's.
 */
package com.norletor.smartidjwt;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

/**
 * Makes the JWTs that the SMART ID server takes: RS256 assertions signed with a board key, and the
 * unsigned device JWT that a board sends before it has a key. Times come from the server clock.
 */
public class SmartIdJwt {

    /**
     * exp is iat plus this; for example, now = 1000 s gives exp 1300.
     */
    private static final long LIFETIME_SECONDS = 300;

    private final Context context;
    private final IServerClock serverClock;

    public SmartIdJwt(Context context, IServerClock serverClock) {
        this.context = context;
        this.serverClock = serverClock;
    }

    /**
     * @param audience host and port of the server.
     * @param accountId board account id, the issuer and subject.
     * @param kid id of the key, sent in the header.
     * @param privateKeyPem PKCS#8 private key in PEM form.
     * @param clientId added as the client_id claim when not null.
     */
    public String createTokenJwt(String audience, String accountId, String kid, String privateKeyPem, String clientId) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", kid);
        // The account id is both issuer and subject.
        JsonObject claims = createClaims(audience, accountId, accountId);
        // A random jti makes each assertion distinct even within the same second.
        claims.addProperty("jti", UUID.randomUUID().toString());
        if (clientId != null) {
            claims.addProperty("client_id", clientId);
        }
        String content = encode(header.toString()) + "." + encode(claims.toString());
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(readPrivateKey(privateKeyPem));
            // The signing input is exactly the two encoded parts joined by a dot; base64url text
            // is pure ASCII.
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            // A bad key or algorithm surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException("Cannot sign JWT", e);
        }
    }

    /**
     * The unsigned JWT that names the device: its serial number as subject and this package as
     * issuer.
     */
    public String createDeviceJwt(String audience) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "none");
        header.addProperty("typ", "JWT");
        JsonObject claims = createClaims(audience, context.getPackageName(), Build.getSerial());
        // The trailing dot leaves the signature part empty.
        return encode(header.toString()) + "." + encode(claims.toString()) + ".";
    }

    private JsonObject createClaims(String audience, String issuer, String subject) {
        // Integer division truncates milliseconds to seconds; for example, 1,234,567 ms gives 1234
        // s.
        long now = serverClock.currentTimeMillis() / 1000L;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", issuer);
        claims.addProperty("sub", subject);
        claims.addProperty("aud", audience);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + LIFETIME_SECONDS);
        return claims;
    }

    private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
        // Strips every dash-delimited BEGIN or END marker and all whitespace, leaving only the
        // base64 body for decoding.
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static String encode(String json) {
        // Unpadded base64url; for example, 5 bytes encode to 7 characters with no '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
