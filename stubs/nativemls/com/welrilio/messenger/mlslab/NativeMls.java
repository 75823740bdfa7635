// Stand-in for the native MLS engine, a JNI library that is not in the tree (see the class comment below).
package com.welrilio.messenger.mlslab;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native MLS engine (a JNI library that is not in the tree). Same contract as
 * the engine: step(state, operation, inputs) returns the new state as outputs[0] and the result
 * as outputs[1]. Built from JDK crypto: Ed25519 identity keys, X25519 key packages, HKDF-SHA256
 * and AES-256-GCM under one group secret. Only the operations CryptoStore runs are served.
 */
public final class NativeMls {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] ED = hex("302a300506032b6570032100"), XDH = hex("302a300506032b656e032100");
    // Each curve's keys, agreements and signatures come from one provider, so keys never cross providers.
    private static final Provider X25519 = provider("KeyAgreement", "X25519"), ED25519 = provider("Signature", "Ed25519");

    private NativeMls() {}

    /** Input the engine refuses (a bad signature, an unknown sender, a foreign welcome) fails as "MLS operation rejected". */
    public static byte[][] step(byte[] state, int operation, byte[]... in) {
        try {
            return run(state, operation, in);
        } catch (UnsupportedOperationException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("MLS operation rejected", error);
        }
    }

    private static byte[][] run(byte[] state, int operation, byte[][] in) throws Exception {
        JSONObject s = operation == 1 ? new JSONObject() : new JSONObject(new String(state, StandardCharsets.UTF_8));
        byte[] out = new byte[0];
        switch (operation) {
            case 1: {
                KeyPair pair = KeyPairGenerator.getInstance("Ed25519", ED25519).generateKeyPair();
                out = raw(pair.getPublic());
                s.put("version", 1).put("identity", numbers(in[0])).put("public_key", numbers(out))
                    .put("group_id", JSONObject.NULL).put("sign", b64(pair.getPrivate().getEncoded()))
                    .put("packages", new JSONObject()).put("members", new JSONArray()).put("send", 0);
                break;
            }
            case 2: {
                KeyPair pair = KeyPairGenerator.getInstance("X25519", X25519).generateKeyPair();
                byte[] key = raw(pair.getPublic());
                s.getJSONObject("packages").put(b64(key), b64(pair.getPrivate().getEncoded()));
                out = concat(key, sign(s, key));
                break;
            }
            case 3:
                create(s, in[0]);
                break;
            case 4: case 8: {
                // 4 adds one member {keyPackage, identity, publicKey}; 8 creates the group for
                // {groupId, members} and welcomes every other member.
                JSONArray members = operation == 4 ? new JSONArray().put(member(in[1], in[2]).put("key_package", numbers(in[0])))
                    : new JSONArray(new String(in[1], StandardCharsets.UTF_8));
                if (operation == 8) create(s, in[0]);
                JSONObject boxes = new JSONObject();
                for (int i = 0; i < members.length(); i++) {
                    JSONObject m = members.getJSONObject(i);
                    byte[] id = bytes(m.getJSONArray("identity")), key = bytes(m.getJSONArray("public_key"));
                    if (Arrays.equals(id, bytes(s.getJSONArray("identity")))) continue;
                    byte[] pkg = bytes(m.getJSONArray("key_package"));
                    verify(key, Arrays.copyOf(pkg, 32), Arrays.copyOfRange(pkg, 32, pkg.length));
                    KeyPair eph = KeyPairGenerator.getInstance("X25519", X25519).generateKeyPair();
                    byte[] kek = kek(eph.getPrivate(), Arrays.copyOf(pkg, 32), raw(eph.getPublic()));
                    boxes.put(b64(Arrays.copyOf(pkg, 32)), new JSONObject().put("eph", b64(raw(eph.getPublic())))
                        .put("box", b64(gcm(true, kek, group(s), unb64(s.getString("secret"))))));
                    s.getJSONArray("members").put(member(id, key));
                }
                byte[] body = new JSONObject().put("group", b64(group(s))).put("sender", b64(bytes(s.getJSONArray("identity"))))
                    .put("members", s.getJSONArray("members")).put("boxes", boxes).toString().getBytes(StandardCharsets.UTF_8);
                out = concat(body, sign(s, body));
                break;
            }
            case 5: case 9: {
                // 5 joins from {welcome, groupId, senderIdentity, senderKey}; 9 from {welcome, groupId, members}.
                JSONObject w = new JSONObject(new String(in[0], 0, in[0].length - 64, StandardCharsets.UTF_8));
                byte[] sender = unb64(w.getString("sender")), senderKey = null;
                JSONArray members = operation == 5 ? w.getJSONArray("members") : new JSONArray(new String(in[2], StandardCharsets.UTF_8));
                if (operation == 5 && Arrays.equals(sender, in[2])) senderKey = in[3];
                for (int i = 0; operation == 9 && i < members.length(); i++) {
                    JSONObject m = members.getJSONObject(i);
                    if (Arrays.equals(bytes(m.getJSONArray("identity")), sender)) senderKey = bytes(m.getJSONArray("public_key"));
                }
                if (senderKey == null || !Arrays.equals(unb64(w.getString("group")), in[1]) || !s.isNull("group_id")) throw new GeneralSecurityException("Welcome rejected");
                verify(senderKey, Arrays.copyOf(in[0], in[0].length - 64), Arrays.copyOfRange(in[0], in[0].length - 64, in[0].length));
                if (key(members, bytes(s.getJSONArray("identity"))) == null) throw new GeneralSecurityException("Not a member");
                JSONObject packages = s.getJSONObject("packages"), box = null;
                String name = null;
                for (java.util.Iterator<String> names = packages.keys(); names.hasNext(); ) {
                    String candidate = names.next();
                    if (w.getJSONObject("boxes").has(candidate)) { name = candidate; box = w.getJSONObject("boxes").getJSONObject(candidate); }
                }
                if (box == null) throw new GeneralSecurityException("No key package for this welcome");
                PrivateKey own = KeyFactory.getInstance("X25519", X25519).generatePrivate(new PKCS8EncodedKeySpec(unb64(packages.getString(name))));
                byte[] kek = kek(own, unb64(box.getString("eph")), unb64(box.getString("eph")));
                s.put("group_id", numbers(in[1])).put("secret", b64(gcm(false, kek, in[1], unb64(box.getString("box")))));
                JSONArray kept = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    JSONObject m = members.getJSONObject(i);
                    kept.put(member(bytes(m.getJSONArray("identity")), bytes(m.getJSONArray("public_key"))));
                }
                s.put("members", kept);
                break;
            }
            case 6: {
                long counter = s.getLong("send") + 1;
                s.put("send", counter);
                byte[] id = bytes(s.getJSONArray("identity"));
                byte[] header = ByteBuffer.allocate(3 + id.length + 8).put((byte) 1).putShort((short) id.length).put(id).putLong(counter).array();
                byte[] sealed = concat(header, gcm(true, derive(s, "message", header), header, in[0]));
                out = concat(sealed, sign(s, sealed));
                break;
            }
            case 7: case 10: {
                // 7 authenticates the sender by its group key, 10 by the given {identity, key}.
                byte[] wire = in[0];
                ByteBuffer header = ByteBuffer.wrap(wire);
                if (wire.length < 3 + 8 + 28 + 64 || header.get() != 1) throw new GeneralSecurityException("Invalid wire");
                byte[] id = new byte[header.getShort() & 0xffff];
                header.get(id);
                header.getLong();
                byte[] known = key(s.getJSONArray("members"), id);
                byte[] key = operation == 7 ? known : in[2];
                if (key == null || operation == 10 && (!Arrays.equals(id, in[1]) || known != null && !Arrays.equals(known, key))
                    || Arrays.equals(id, bytes(s.getJSONArray("identity")))) throw new GeneralSecurityException("Unknown sender");
                byte[] sealed = Arrays.copyOf(wire, wire.length - 64);
                verify(key, sealed, Arrays.copyOfRange(wire, wire.length - 64, wire.length));
                byte[] prefix = Arrays.copyOf(wire, header.position());
                out = gcm(false, derive(s, "message", prefix), prefix, Arrays.copyOfRange(wire, header.position(), sealed.length));
                break;
            }
            case 11:
                out = derive(s, "call", in[0]);
                break;
            case 12: case 14: case 16:
                out = sign(s, in[0]);
                break;
            case 13: case 15: case 17:
                verify(in[1], in[0], in[2]);
                break;
            default:
                throw new UnsupportedOperationException("Operation " + operation + " is not served by this stand-in");
        }
        return new byte[][]{s.toString().getBytes(StandardCharsets.UTF_8), out};
    }

    private static void create(JSONObject s, byte[] group) throws Exception {
        if (!s.isNull("group_id")) throw new GeneralSecurityException("Group exists");
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        s.put("group_id", numbers(group)).put("secret", b64(secret))
            .put("members", new JSONArray().put(member(bytes(s.getJSONArray("identity")), bytes(s.getJSONArray("public_key")))));
    }

    private static byte[] group(JSONObject s) throws Exception {
        return bytes(s.getJSONArray("group_id"));
    }

    private static JSONObject member(byte[] identity, byte[] key) throws Exception {
        return new JSONObject().put("identity", numbers(identity)).put("public_key", numbers(key));
    }

    private static byte[] key(JSONArray members, byte[] identity) throws Exception {
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (Arrays.equals(bytes(m.getJSONArray("identity")), identity)) return bytes(m.getJSONArray("public_key"));
        }
        return null;
    }

    /** HKDF-SHA256 of the group secret, salted with the group id, for one label and context. */
    private static byte[] derive(JSONObject s, String label, byte[] context) throws Exception {
        if (!s.has("secret")) throw new GeneralSecurityException("No group");
        return hkdf(unb64(s.getString("secret")), group(s), concat(label.getBytes(StandardCharsets.UTF_8), context));
    }

    private static byte[] kek(PrivateKey own, byte[] peer, byte[] salt) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519", X25519);
        agreement.init(own);
        agreement.doPhase(KeyFactory.getInstance("X25519", X25519).generatePublic(new X509EncodedKeySpec(concat(XDH, peer))), true);
        return hkdf(agreement.generateSecret(), salt, "welcome".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hkdf(byte[] secret, byte[] salt, byte[] info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        return mac.doFinal(concat(info, new byte[]{1}));
    }

    private static byte[] gcm(boolean seal, byte[] key, byte[] aad, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] nonce = seal ? new byte[12] : Arrays.copyOf(data, 12);
        if (seal) RANDOM.nextBytes(nonce);
        cipher.init(seal ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return seal ? concat(nonce, cipher.doFinal(data)) : cipher.doFinal(data, 12, data.length - 12);
    }

    private static byte[] sign(JSONObject s, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("Ed25519", ED25519);
        signer.initSign(KeyFactory.getInstance("Ed25519", ED25519).generatePrivate(new PKCS8EncodedKeySpec(unb64(s.getString("sign")))));
        signer.update(data);
        return signer.sign();
    }

    private static void verify(byte[] key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("Ed25519", ED25519);
        verifier.initVerify(KeyFactory.getInstance("Ed25519", ED25519).generatePublic(new X509EncodedKeySpec(concat(ED, key))));
        verifier.update(data);
        if (signature.length != 64 || !verifier.verify(signature)) throw new SignatureException("Signature rejected");
    }

    private static Provider provider(String service, String algorithm) {
        for (Provider candidate : Security.getProviders()) {
            if (candidate.getService(service, algorithm) != null && candidate.getService("KeyFactory", algorithm) != null
                && candidate.getService("KeyPairGenerator", algorithm) != null) return candidate;
        }
        throw new IllegalStateException("No provider for " + algorithm);
    }

    private static byte[] raw(PublicKey key) {
        byte[] encoded = key.getEncoded();
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    private static JSONArray numbers(byte[] value) {
        JSONArray result = new JSONArray();
        for (byte b : value) result.put(b & 0xff);
        return result;
    }

    private static byte[] bytes(JSONArray numbers) throws Exception {
        byte[] result = new byte[numbers.length()];
        for (int i = 0; i < result.length; i++) result[i] = (byte) numbers.getInt(i);
        return result;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, first.length);
        out.write(second, 0, second.length);
        return out.toByteArray();
    }

    private static String b64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static byte[] unb64(String value) {
        return Base64.getDecoder().decode(value);
    }

    private static byte[] hex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) result[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return result;
    }
}
