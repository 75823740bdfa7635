/*
 * Decides which of a contact's devices to trust. A bridge signed under the pinned conversation key
 * anchors a root key, and rosters signed by that root key must form an unbroken generation chain.
 * accept advances stored state with new rosters, read re-verifies stored state, and json saves
 * anchor and head for the next accept.
 */
package com.welrilio.messenger.network;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class BrowserContactTrust {
    /**
     * Neither method returns a result, so an implementation rejects a bad signature by throwing.
     */
    public interface Verifier { void bridge(byte[]binding,byte[]root,byte[]signature); void roster(byte[]binding,byte[]root,byte[]signature); }
    public static final class Pin {
        public final String server,conversationId,contextId,accountId,conversationKey; public final long contactRevision;
        public Pin(String s,String c,String x,long r,String a,String k){server=BrowserDeviceRoster.server(s);conversationId=BrowserDeviceRoster.uuid(c);contextId=BrowserDeviceRoster.uuid(x);accountId=BrowserDeviceRoster.uuid(a);conversationKey=BrowserDeviceRoster.key(k,32);if(r<1||r>=9007199254740991L)throw rejected();contactRevision=r;}
        /**
         * Every bridge field must equal the pin, contact revision included.
         */
        void check(BrowserAccountBridge b){if(!server.equals(b.server)||!conversationId.equals(b.conversationId)||!contextId.equals(b.contextId)||!accountId.equals(b.accountId)||!conversationKey.equals(b.conversationKey)||contactRevision!=b.contactRevision)throw rejected();}
    }
    public final BrowserAccountBridge.Signed anchor; public final BrowserDeviceRoster.Signed head;
    private BrowserContactTrust(BrowserAccountBridge.Signed a,BrowserDeviceRoster.Signed h){anchor=a;head=h;}
    public JSONObject json(){try{return new JSONObject().put("version",1).put("anchor",anchor.json()).put("head",head.json());}catch(Exception e){throw rejected();}}
    /**
     * Drops a device whose expiry equals now, because only expiries strictly after now are kept.
     */
    public List<BrowserDeviceRoster.Device> active(long now){if(now<0||now>=9007199254740991L)throw rejected();ArrayList<BrowserDeviceRoster.Device>o=new ArrayList<>();for(BrowserDeviceRoster.Device d:head.body.devices)if(d.expiresAt==null||d.expiresAt>now)o.add(d);return Collections.unmodifiableList(o);}
    public static BrowserContactTrust accept(JSONObject stored,Pin pin,BrowserAccountBridge.Signed root,List<BrowserDeviceRoster.Signed> rosters,Verifier verifier){
        if(rosters==null||rosters.size()>64)throw rejected();List<BrowserDeviceRoster.Signed>fact=new ArrayList<>(rosters);BrowserContactTrust prior=stored==null?null:read(stored,pin,verifier);
        // Once state is stored, its anchor stays the bridge, and a newly supplied root is only
        // cross-checked.
        BrowserAccountBridge.Signed bridge=prior==null?root:prior.anchor;if(bridge==null)throw rejected();verifyBridge(bridge,pin,verifier);
        // A root carrying a different root key than the anchor is refused even if its own
        // signature is valid.
        if(root!=null){verifyBridge(root,pin,verifier);if(!root.body.rootKey.equals(bridge.body.rootKey))throw rejected();}
        long generation=prior==null?bridge.body.generation:prior.head.body.generation;String digest=prior==null?bridge.body.rosterDigest:prior.head.body.digest;BrowserDeviceRoster.Signed verified=prior==null?null:prior.head;
        // A roster at the current generation must repeat its digest, so a replay is accepted. Any
        // other roster must be exactly one generation higher and must name the current digest as
        // previous. Without a stored head, the first roster must match the bridge itself. With a
        // bridge at 3 and digest D3, rosters 3/D3, 4 (previous D3), 5 (previous D4) give head 5,
        // but starting at 4 fails.
        for(BrowserDeviceRoster.Signed item:fact){checkRoster(item,bridge.body,verifier);BrowserDeviceRoster r=item.body;if(r.generation==generation){if(!r.digest.equals(digest))throw rejected();}else if(verified==null||r.generation!=generation+1||!Objects.equals(r.previous,digest))throw rejected();generation=r.generation;digest=r.digest;verified=item;}
        // Fails when nothing was stored and no roster was given. A stored state with an empty
        // batch returns its old head.
        if(verified==null)throw rejected();return new BrowserContactTrust(bridge,verified);
    }
    /**
     * A head may not fall below its anchor's generation, and at the same generation it must match
     * the anchor's roster digest.
     */
    public static BrowserContactTrust read(JSONObject j,Pin pin,Verifier v){try{BrowserDeviceRoster.exact(j,"version","anchor","head");if(BrowserDeviceRoster.integer(j.get("version"))!=1)throw rejected();BrowserAccountBridge.Signed a=BrowserAccountBridge.Signed.parse(j.getJSONObject("anchor"));BrowserDeviceRoster.Signed h=BrowserDeviceRoster.Signed.parse(j.getJSONObject("head"));verifyBridge(a,pin,v);checkRoster(h,a.body,v);if(h.body.generation<a.body.generation||(h.body.generation==a.body.generation&&!h.body.digest.equals(a.body.rosterDigest)))throw rejected();return new BrowserContactTrust(a,h);}catch(Exception e){throw new IllegalArgumentException("contact_device_trust_rejected",e);}}
    private static void verifyBridge(BrowserAccountBridge.Signed s,Pin p,Verifier v){p.check(s.body);v.bridge(s.body.binding(),decode(p.conversationKey),decode(s.signature));}
    /**
     * Server, account and root key must match the bridge before the roster signature is checked
     * with the bridge root key.
     */
    private static void checkRoster(BrowserDeviceRoster.Signed s,BrowserAccountBridge b,Verifier v){BrowserDeviceRoster r=s.body;if(!r.server.equals(b.server)||!r.accountId.equals(b.accountId)||!r.rootKey.equals(b.rootKey))throw rejected();v.roster(r.binding(),decode(b.rootKey),decode(s.signature));}
    /**
     * Uses the URL-safe Base64 alphabet, and malformed input throws IllegalArgumentException.
     */
    private static byte[]decode(String s){return Base64.getUrlDecoder().decode(s);} private static IllegalArgumentException rejected(){return new IllegalArgumentException("contact_device_trust_rejected");}
}
