/*
 * Holds one device's short-lived grant that ties the device, a signed device roster and a pinned
 * contact into one value, and gives it a fixed byte form to sign. The constructor normalises each
 * field and refuses any inconsistent mix, so every instance is already checked. canonical feeds
 * binding, the bytes a signature covers. json and parse round-trip the same fields, and Signed
 * pairs a grant with its signature.
 */
package com.welrilio.messenger.network;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

public final class BrowserContactGrant {
    public final String server;
    public final String ownerId;
    public final String deviceId;
    public final String deviceKey;
    public final long ownGeneration;
    public final String ownDigest;
    public final String challenge;
    public final long issuedAt;
    public final long expiresAt;
    public final BrowserContactTrust.Pin pin;
    public final BrowserDeviceRoster.Signed roster;
    public BrowserContactGrant(String s,String o,String d,String k,long g,String od,String c,long i,long e,BrowserContactTrust.Pin p,BrowserDeviceRoster.Signed r){server=BrowserDeviceRoster.server(s);ownerId=BrowserDeviceRoster.uuid(o);deviceId=BrowserDeviceRoster.uuid(d);deviceKey=BrowserDeviceRoster.key(k,32);challenge=BrowserDeviceRoster.key(c,32);
    // Rejects a grant if owner and device are the same, or if ownGeneration or expiresAt fall
    // outside 1 to 9007199254740990 (2^53−1 is the largest integer a JSON double holds exactly).
    // It also rejects expiresAt not after issuedAt or more than 300000 after it: issuedAt 1000
    // passes with 301000 and fails with 301001. Pin and roster must name this server and share the
    // pin's account, which must differ from owner and device, and the pinned conversation key must
    // differ from the roster root key.
    if(o.equals(d)||g<1||g>=9007199254740991L||!BrowserDeviceRoster.isHash(od)||i<1||e<=i||e>=9007199254740991L||e-i>300_000||p==null||r==null||!s.equals(p.server)||!s.equals(r.body.server)||p.accountId.equals(o)||p.accountId.equals(d)||!p.accountId.equals(r.body.accountId)||p.conversationKey.equals(r.body.rootKey))throw new IllegalArgumentException("invalid_contact_grant");
    ownGeneration=g;ownDigest=od;issuedAt=i;expiresAt=e;pin=p;roster=r;}
    /**
     * Builds the array by hand so field order and spacing stay fixed, with the pin nested and only
     * the roster's digest and signature included. Changing order or quoting changes every binding,
     * and signatures made before the change no longer match.
     */
    public byte[] canonical(){StringBuilder b=new StringBuilder();b.append("[").append(BrowserLinkQr.quote("shumim-contact-grant-v1")).append(",").append(BrowserLinkQr.quote(server)).append(",").append(BrowserLinkQr.quote(ownerId)).append(",").append(BrowserLinkQr.quote(deviceId)).append(",").append(BrowserLinkQr.quote(deviceKey)).append(",").append(ownGeneration).append(",").append(BrowserLinkQr.quote(ownDigest)).append(",").append(BrowserLinkQr.quote(challenge)).append(",").append(issuedAt).append(",").append(expiresAt).append(",[").append(BrowserLinkQr.quote(pin.server)).append(",").append(BrowserLinkQr.quote(pin.conversationId)).append(",").append(BrowserLinkQr.quote(pin.contextId)).append(",").append(pin.contactRevision).append(",").append(BrowserLinkQr.quote(pin.accountId)).append(",").append(BrowserLinkQr.quote(pin.conversationKey)).append("],").append(BrowserLinkQr.quote(roster.body.digest)).append(",").append(BrowserLinkQr.quote(roster.signature)).append("]");return b.toString().getBytes(StandardCharsets.UTF_8);} 
    /**
     * binding prefixes the version tag to the roster helper's hash of the canonical bytes. json
     * writes the whole roster and reports any JSON failure as invalid_contact_grant.
     */
    public byte[]binding(){return("shumim-contact-grant-v1:"+BrowserDeviceRoster.hash(canonical())).getBytes(StandardCharsets.UTF_8);} public JSONObject json(){try{JSONObject p=new JSONObject().put("server",pin.server).put("conversationId",pin.conversationId).put("contextId",pin.contextId).put("contactRevision",pin.contactRevision).put("accountId",pin.accountId).put("conversationKey",pin.conversationKey);return new JSONObject().put("version",1).put("server",server).put("ownerId",ownerId).put("deviceId",deviceId).put("deviceKey",deviceKey).put("ownGeneration",ownGeneration).put("ownDigest",ownDigest).put("challenge",challenge).put("issuedAt",issuedAt).put("expiresAt",expiresAt).put("pin",p).put("roster",roster.json());}catch(Exception e){throw new IllegalArgumentException("invalid_contact_grant",e);}}
    /**
     * Requires exactly these keys at both levels and version 1, then rebuilds pin and grant so
     * their constructors repeat all checks. Any failure becomes invalid_contact_grant with the
     * cause attached.
     */
    public static BrowserContactGrant parse(JSONObject j){try{BrowserDeviceRoster.exact(j,"version","server","ownerId","deviceId","deviceKey","ownGeneration","ownDigest","challenge","issuedAt","expiresAt","pin","roster");if(BrowserDeviceRoster.integer(j.get("version"))!=1)throw new IllegalArgumentException();JSONObject p=j.getJSONObject("pin");BrowserDeviceRoster.exact(p,"server","conversationId","contextId","contactRevision","accountId","conversationKey");BrowserContactTrust.Pin contactPin=new BrowserContactTrust.Pin(BrowserDeviceRoster.string(p,"server"),BrowserDeviceRoster.string(p,"conversationId"),BrowserDeviceRoster.string(p,"contextId"),BrowserDeviceRoster.integer(p.get("contactRevision")),BrowserDeviceRoster.string(p,"accountId"),BrowserDeviceRoster.string(p,"conversationKey"));return new BrowserContactGrant(BrowserDeviceRoster.string(j,"server"),BrowserDeviceRoster.string(j,"ownerId"),BrowserDeviceRoster.string(j,"deviceId"),BrowserDeviceRoster.string(j,"deviceKey"),BrowserDeviceRoster.integer(j.get("ownGeneration")),BrowserDeviceRoster.string(j,"ownDigest"),BrowserDeviceRoster.string(j,"challenge"),BrowserDeviceRoster.integer(j.get("issuedAt")),BrowserDeviceRoster.integer(j.get("expiresAt")),contactPin,BrowserDeviceRoster.Signed.parse(j.getJSONObject("roster")));}catch(Exception e){throw new IllegalArgumentException("invalid_contact_grant",e);}}
    /**
     * Checks the signature with length 64, not 32, and refuses a null grant.
     */
    public static final class Signed{public final BrowserContactGrant body;public final String signature;public Signed(BrowserContactGrant b,String s){body=Objects.requireNonNull(b);signature=BrowserDeviceRoster.key(s,64);}public JSONObject json(){try{return new JSONObject().put("body",body.json()).put("signature",signature);}catch(Exception e){throw new IllegalArgumentException("invalid_contact_grant",e);}}}}
