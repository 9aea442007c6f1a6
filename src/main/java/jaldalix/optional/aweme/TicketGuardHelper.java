/*
 * Manages one EC signing key pair per alias: callers generate or load the pair, which is cached in
 * the volatile keyPair field, then build a PEM certificate request from it, sign data with it, or
 * check it against a certificate. On API 23 and above the pair lives in the Android Keystore under
 * the alias; below that it is made with the BC provider and kept Base64-encoded in a private
 * SharedPreferences file under alias-suffixed keys. The nested KeyPairUtils does the raw crypto
 * and lets every failure escape, while the outer methods catch, log, report to EventReporter and
 * retry up to MAX_RETRY_COUNT times. getCsr, sign and isKeyMatch only succeed after a pair has
 * been set. Most methods first offer their call to PatchProxy and return a non-null proxy result
 * in place of their own body.
 */
package jaldalix.optional.aweme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * 生成/管理 keypair, 生成csr;
 */
public class TicketGuardHelper {
    private static final String TAG = "TicketGuardHelper";

    /**
     * Filled by buildSubject in CN, OU, O, C order, which differs from that method's parameter
     * order.
     */
    public static final String DN_FORMAT = "CN=%s, OU=%s, O=%s, C=%s";
    //签名相关 参数
    public static final String KEY_ALGORITHM_EC = "EC";
    public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    public static final String BC_PROVIDER = "BC";
    public static final String CERT_TYPE = "X.509";
    public static final String PREFS_NAME = "sp_TicketGuardHelper";
    public static final String PUBLIC_KEY_PREF = "sp_key_public_key";
    public static final String PRIVATE_KEY_PREF = "sp_key_private_key";
    /**
     * Each retrying method makes attempts numbered 1 to 3 and passes that number to the reporter,
     * so a report can tell a first try from a retry.
     */
    public static final int MAX_RETRY_COUNT = 3;

    /**
     * Read by every PatchProxy.proxy call in the outer class; the nested KeyPairUtils has its own
     * separate field.
     */
    public static ChangeQuickRedirect changeQuickRedirect;


    /**
     * Reorders the arguments to match DN_FORMAT, e.g. ("US", "Org", "Unit", "app") gives "CN=app,
     * OU=Unit, O=Org, C=US", a string that buildCsr later parses as an X500Name.
     */
    public static String buildSubject(String country, String org, String ou, String cn) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{country, org, ou, cn}, null,
                changeQuickRedirect, true, "38a00ffdbabe9b45724c576eb3e726fc");
        if (proxy != null) {
            return (String) proxy.result;
        }
        return String.format(DN_FORMAT, cn, ou, org, country);
    }

    /**
     * One preferences file is shared by all helpers; the alias suffix on each key name keeps
     * different aliases apart.
     */
    private final SharedPreferences preferences;
    private final String alias; //业务标识, 用于区分业务的 key
    private final String subject; //CSR 的 X.500 主题名

    /**
     * The alias names the keystore entry on API 23+ and suffixes the preference keys below it, so
     * two helpers with the same alias read and write the same key pair.
     */
    public TicketGuardHelper(Context context, String alias, String subject) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.alias = alias;
        this.subject = subject;
    }

    /**
     * For alias "biz" this yields "sp_key_public_key_biz"; getPrivateKeyPrefName follows the same
     * pattern with the private prefix.
     */
    private String getPublicKeyPrefName(){
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0],this,changeQuickRedirect,false,"763691075897ef5710296d9a753bf334");
        if(null != proxyResult) {
            return (String) proxyResult.result;
        }
        return PUBLIC_KEY_PREF + "_" + alias;
    }

    private String getPrivateKeyPrefName(){
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0],this,changeQuickRedirect,false,"2c6ce2197af0f79624b9856309d5b808");
        if(null != proxyResult) {
            return (String) proxyResult.result;
        }
        return PRIVATE_KEY_PREF + "_" + alias;
    }

    /**
     * getEncoded gives X.509 bytes for a public key and PKCS#8 bytes for a private key, the same
     * formats loadStoredKeyPair decodes; DEFAULT flags may insert line breaks, which decoding with
     * DEFAULT accepts.
     */
    private static String encodeKey(Key key) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{key}, null, changeQuickRedirect,
                true, "154a572c7e8805b043facf8d722c064b");
        if (proxy != null) {
            return (String) proxy.result;
        }

        return Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
    }

    /**
     * Checks persistent storage, not the cached field, so it can be true before anything is
     * loaded; any failure counts as no pair.
     */
    public boolean hasKeyPair() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "3e9ab1d8756b1eba873a41b1b293f045");
        if (proxy != null) {
            return (boolean) proxy.result;
        }

        try {
            return KeyPairUtils.hasStoredKeyPair(alias, preferences, getPublicKeyPrefName(), getPrivateKeyPrefName());
        } catch (Exception e) {
            TicketGuardManager.INSTANCE.logMessage("containsAlias failed, e=" + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Written only by the generate and load paths; getCsr, sign, getKeyLevel and isKeyMatch all
     * read it, so a pair must be set before they can succeed.
     */
    private volatile KeyPair keyPair;

    /**
     * One attempt; success reports the key's security level and elapsed time, while failure
     * reports level 0 with code -1 and returns null, leaving any earlier cached pair in place.
     */
    private KeyPair generateKeyPair(int retryTime) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{retryTime}, this, changeQuickRedirect, false,
                "97bbb67aecd235dc0a8a16d906b4b267");
        if (proxy != null) {
            return (KeyPair) proxy.result;
        }

        final long start = System.currentTimeMillis();
        try {
            // The field is assigned before getKeyLevel runs, because getKeyLevel reads the field
            // rather than taking the new pair as a parameter.
            keyPair = KeyPairUtils.createKeyPair(alias, preferences.edit(), getPublicKeyPrefName(), getPrivateKeyPrefName());
            TicketGuardManager.INSTANCE.logMessage("生成 Key pair 成功");
            EventReporter.report(getKeyLevel(), 0,
                    null, System.currentTimeMillis() - start, true, retryTime);
            return keyPair;
        } catch (Throwable e) {
            TicketGuardManager.INSTANCE.logMessage("生成 Key pair 失败, exception=" +
                    Log.getStackTraceString(e));
            EventReporter.report(0, -1,
                    e, System.currentTimeMillis() - start, true, retryTime);
        }
        return null;
    }

    /**
     * 生成 key pair, 失败会自动重试 MAX_RETRY_COUNT 次，如果失败时返回空
     */
    public KeyPair generateKeyPairWithRetry() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{}, this,
                changeQuickRedirect, false, "8b3295b934cb24eda314feb646fd297a");
        if (proxy != null) {
            return (KeyPair) proxy.result;
        }

        // If attempts 1 and 2 fail and attempt 3 succeeds, three reports are sent with retry
        // numbers 1, 2 and 3 and the third pair is returned; if all three fail the result is null.
        for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
            KeyPair pair = generateKeyPair(i);
            if (pair != null) {
                keyPair = pair;
                return keyPair;
            }
        }
        return null;
    }

    /**
     * A cached pair short-circuits the call, so loading right after generation touches no storage
     * and sends no report. Only Exception is caught here, so an Error escapes to the caller.
     */
    private KeyPair loadKeyPair(int retryTime) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{retryTime}, this, changeQuickRedirect, false,
                "d86d3d7aecc66b02503e4fb2dc5a4f12");
        if (proxy != null) {
            return (KeyPair) proxy.result;
        }

        if (keyPair != null) {
            return keyPair;
        }

        final long start = System.currentTimeMillis();
        try {
            // A lookup that finds no keystore entry returns null without throwing, which still
            // takes the success branch; the null result then makes the retry loop try again.
            keyPair = KeyPairUtils.loadStoredKeyPair(alias, preferences, getPublicKeyPrefName(), getPrivateKeyPrefName());
            TicketGuardManager.INSTANCE.logMessage("加载 Key pair 成功");
            EventReporter.report(getKeyLevel(), 0, null,
                    System.currentTimeMillis() - start, false, retryTime);
        } catch (Exception e) {
            TicketGuardManager.INSTANCE.logMessage("加载 Key pair 失败, exception=" +
                    Log.getStackTraceString(e));
            EventReporter.report(0, -1, e,
                    System.currentTimeMillis() - start, false, retryTime);
        }
        return keyPair;
    }

    public KeyPair loadKeyPairWithRetry() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{}, this,
                changeQuickRedirect, false, "ade05fc601095cab8bc5fa1a062a7a0a");
        if (proxy != null) {
            return (KeyPair) proxy.result;
        }

        // Stops at the first non-null pair; three nulls in a row give null.
        for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
            KeyPair pair = loadKeyPair(i);
            if (pair != null) {
                return pair;
            }
        }
        return null;
    }

    /**
     * Failure reports code 3001 and yields null so that getCsr can retry; the pair is passed in
     * rather than read from the field.
     */
    private String createCsr(KeyPair keyPair, int retryTime) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{keyPair, retryTime}, this,
                changeQuickRedirect, false, "a750891bc313a508dda221c37d6d0c7f");
        if (proxy != null) {
            return (String) proxy.result;
        }

        String csr;
        try {
            csr = KeyPairUtils.buildCsr(keyPair, subject);
            TicketGuardManager.INSTANCE.logMessage("生成 csr 成功");
            EventReporter.report(0, null,
                     retryTime);
        } catch (Throwable e) {
            TicketGuardManager.INSTANCE.logMessage("生成 csr 失败, exception=" +
                    Log.getStackTraceString(e));
            EventReporter.report(3001, e,
                     retryTime);
            csr = null;
        }
        return csr;
    }

    public String getCsr() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{}, this,
                changeQuickRedirect, false, "d227177186e2a104cb7f9bd65c2e4a01");
        if (proxy != null) {
            return (String) proxy.result;
        }

        // Without a pair there is nothing to sign the request with, so code 3000 is reported with
        // retry number 0, separate from the per-attempt failure code.
        if (keyPair == null) {
            TicketGuardManager.INSTANCE.logMessage("生成 csr 失败, key pair为空");
            EventReporter.report(3000, null,  0);
            return null;
        }

        // The same pair is used for every attempt, so retries only help with passing failures and
        // not with a bad key.
        for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
            String csr = createCsr(keyPair, i);
            if (csr != null) {
                return csr;
            }
        }
        return null;
    }

    /**
     * Reports the level together with any error and returns 0 when the level cannot be read,
     * including when the field is still null and getPrivate throws.
     */
    private int getKeyLevel() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{}, this,
                changeQuickRedirect, false, "7cd5144dfb6c725fd78e7deca6faab34");
        if (proxy != null) {
            return (int) proxy.result;
        }

        Throwable error = null;
        int level = 0;
        try {
            level = KeyPairUtils.getKeyLevel(keyPair.getPrivate());
        } catch (Throwable e) {
            error = e;
        }
        EventReporter.report(level, error);
        return level;
    }

    /**
     * Success reports code 0 with the elapsed time; failure reports code 4003 with the full stack
     * trace text, a duration of 0 and null as the result.
     */
    private byte[] signOnce(byte[] data, int retryTime, String action) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{data, retryTime, action}, this,
                changeQuickRedirect, false, "1bca63699cd8ea219b44f451b66982e1");
        if (proxy != null) {
            return (byte[]) proxy.result;
        }

        byte[] signResult = null;
        try {
            long start = System.currentTimeMillis();
            signResult = KeyPairUtils.signData(keyPair.getPrivate(), data);
            TicketGuardManager.INSTANCE.logMessage("签名成功");
            EventReporter.report(0, null, System.currentTimeMillis()- start, retryTime, action);
        } catch (Throwable e) {
            TicketGuardManager.INSTANCE.logMessage("签名失败, exception=" +
                    Log.getStackTraceString(e));
            EventReporter.report(4003, Log.getStackTraceString(e), 0L, retryTime, action);
        }
        return signResult;
    }

    public byte[] sign(byte[] data, String action) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{data, action}, this,
                changeQuickRedirect, false, "4d5e3db4ac3df0d9a4f787e8324978f5");
        if (proxy != null) {
            return (byte[]) proxy.result;
        }

        // Code 4002 marks a missing key before any attempt, with retry number 0, apart from the
        // per-attempt failure code.
        if (keyPair == null || keyPair.getPrivate() == null) {
            TicketGuardManager.INSTANCE.logMessage("签名失败, 获取私钥失败");
            EventReporter.report(4002, "empty private key", 0L, 0, action);
            return null;
        }

        // Returns the first non-null signature; after three failed attempts the caller gets null
        // and three failure reports have been sent.
        for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
            byte[] signResult = signOnce(data, i, action);
            if (signResult != null) {
                return signResult;
            }
        }
        return null;
    }

    /**
     * Looks only at the cached field, unlike hasKeyPair, which checks storage.
     */
    public boolean hasValidKeyPair() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{}, this,
                changeQuickRedirect, false, "9976d55e9319f0b1ea3a21e913f58333");
        if (proxy != null) {
            return (boolean) proxy.result;
        }

        return keyPair != null && keyPair.getPublic() != null && keyPair.getPrivate() != null;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * @param certChain 合法证书数据
     * @return true 如果本地私钥与证书一致，否则false
     */
    public boolean isKeyMatch(byte[] certChain) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{certChain}, this,
                changeQuickRedirect, false, "858e3056c74899eeb08bdaa30f5960c8");
        if (proxy != null) {
            return (boolean) proxy.result;
        }

        // A null field or an unparsable certificate throws inside selfCheck, is caught and logged
        // here, and ends as false.
        try {
            return KeyPairUtils.selfCheck(certChain, keyPair.getPrivate());
        } catch (Throwable e) {
            TicketGuardManager.INSTANCE.logMessage("isKeyMatch failed, e=" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Stateless static helpers that take every key and preference name as arguments and rethrow
     * any failure unchanged through sneakyThrow, leaving catching and reporting to the outer
     * class.
     */
    public static class KeyPairUtils {

        public static ChangeQuickRedirect changeQuickRedirect;

        /**
         * The editor is used only below API 23; on newer systems the keystore itself holds the
         * pair under the alias.
         */
        public static KeyPair createKeyPair(String alias, SharedPreferences.Editor editor,
                                            String publicKeyPref, String privateKeyPref) {
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{alias,
                        editor, publicKeyPref, privateKeyPref}, null, changeQuickRedirect, true,
                        "e5dbfe6b3b66c124bc0d2b7bda53101b");
                if (proxy != null) {
                    return (KeyPair) proxy.result;
                }

                KeyPair keyPair;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(
                            KEY_ALGORITHM_EC, KEYSTORE_PROVIDER);
                    // The key may only sign and only with SHA-256, which matches
                    // SIGNATURE_ALGORITHM; no key size is set, so the keystore's default EC size
                    // applies.
                    generator.initialize(new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build());
                    keyPair = generator.generateKeyPair();
                    //system store the key pair
                } else {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM_EC, BC_PROVIDER);
                    // A 256-bit EC key from the BC provider; this pair exists only in memory until
                    // the editor writes it.
                    generator.initialize(256, new SecureRandom());
                    keyPair = generator.generateKeyPair();
                    editor.putString(publicKeyPref, encodeKey(keyPair.getPublic()));
                    editor.putString(privateKeyPref, encodeKey(keyPair.getPrivate()));
                    // apply writes the two strings asynchronously, so hasStoredKeyPair reads them
                    // back through the same preferences object.
                    editor.apply();
                }
                return keyPair;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public static String buildCsr(KeyPair keyPair, String subject) {
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{keyPair, subject}, null,
                        changeQuickRedirect, true, "418e363e959112b362f921b48c92d2e1");
                if (proxy != null) {
                    return (String) proxy.result;
                }

                // The request is signed with the pair's own private key, which proves to the
                // receiver that the requester holds that key.
                ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                        .build(keyPair.getPrivate());
                PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder
                        (new X500Name(subject), keyPair.getPublic());
                ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
                // Requests a basic constraints extension marked critical with the CA flag set,
                // carried as a PKCS#9 extension request attribute.
                extensionsGenerator.addExtension(Extension.basicConstraints,
                        true, new BasicConstraints(true));
                csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                        extensionsGenerator.generate());
                PKCS10CertificationRequest request = csrBuilder.build(contentSigner);
                // The label produces "BEGIN CERTIFICATE REQUEST" armor around the DER bytes.
                PemObject pemObject = new PemObject("CERTIFICATE REQUEST", request.getEncoded());
                StringWriter stringWriter = new StringWriter();
                PemWriter pemWriter = new PemWriter(stringWriter);
                pemWriter.writeObject(pemObject);
                // Closing the PemWriter flushes its buffered output into the StringWriter; reading
                // the string before this could give partial text.
                pemWriter.close();
                stringWriter.close();
                return stringWriter.toString();
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public static boolean hasStoredKeyPair(String alias, SharedPreferences preferences,
                                               String publicKeyPref, String privateKeyPref) {
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{alias,
                        preferences, publicKeyPref, privateKeyPref}, null, changeQuickRedirect,
                        true, "960740022c21ee9e4a8448ac389efe89");
                if (proxy != null) {
                    return (boolean) proxy.result;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                    // The Android Keystore must be loaded with a null parameter before it can be
                    // queried.
                    keyStore.load(null);
                    return keyStore.containsAlias(alias);
                } else {
                    String encodedPublicKey = preferences.getString(publicKeyPref, null);
                    boolean hasEncodedPublicKey = !TextUtils.isEmpty(encodedPublicKey);
                    String encodedPrivateKey = preferences.getString(privateKeyPref, null);
                    boolean hasEncodedPrivateKey = !TextUtils.isEmpty(encodedPrivateKey);
                    // Both strings must be non-empty; a single stored half counts as no pair.
                    return hasEncodedPublicKey && hasEncodedPrivateKey;
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public static KeyPair loadStoredKeyPair(String alias, SharedPreferences preferences,
                                                String publicKeyPref, String privateKeyPref) {
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{alias,
                        preferences, publicKeyPref, privateKeyPref}, null, changeQuickRedirect, true,
                        "15410d337700f776807f2475e816f665");
                if (proxy != null) {
                    return (KeyPair) proxy.result;
                }

                PublicKey publicKey;
                PrivateKey privateKey;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                    keyStore.load(null);
                    // A missing alias yields a null entry, which fails the instanceof test below
                    // and makes the method return null instead of throwing.
                    KeyStore.Entry entry = keyStore.getEntry(alias, null);
                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                        // The keystore keeps the public half in the entry's certificate rather
                        // than as a separate entry.
                        publicKey = privateKeyEntry.getCertificate().getPublicKey();
                        privateKey = privateKeyEntry.getPrivateKey();
                    } else {
                        publicKey = null;
                        privateKey = null;
                    }
                } else {
                    // load public key
                    String encodedPublicKey = preferences.getString(publicKeyPref, null);
                    // Decodes the strings encodeKey wrote, X.509 for the public half and PKCS#8
                    // for the private half; a malformed entry ends in an exception rather than
                    // null.
                    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT));
                    publicKey = KeyFactory.getInstance(KEY_ALGORITHM_EC).generatePublic(publicKeySpec);

                    // load private key
                    String encodedPrivateKey = preferences.getString(privateKeyPref, null);
                    PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64.decode(encodedPrivateKey, Base64.DEFAULT));
                    privateKey = KeyFactory.getInstance(KEY_ALGORITHM_EC).generatePrivate(privateKeySpec);
                }

                return (publicKey == null || privateKey == null) ? null : new KeyPair(publicKey, privateKey);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Below API 23 the level is always 0. On API 23 to 30 it is 1 for a key inside secure
         * hardware, else 0, and from API 31 it is whatever KeyInfo reports, so it may be neither 0
         * nor 1.
         */
        public static int getKeyLevel(PrivateKey privateKey) {
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{privateKey}, null,
                        changeQuickRedirect, true, "74139a08bd1107ea02c1d01846d496c5");
                if (proxy != null) {
                    return (int) proxy.result;
                }

                int level = 0;
                // The factory comes from the key's own algorithm name, so KeyInfo can only be read
                // when that factory understands the key; otherwise the exception escapes to the
                // caller.
                KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm());
                //android 6.0 以上才有该 api
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
                    //如果当前系统版本api低于31，keyInfo.isInsideSecureHardware()结果为true则level=1
                    //如果当前系统版本api不低于31，直接使用keyInfo.getSecurityLevel()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        level = keyInfo.getSecurityLevel();
                    } else {
                        level = keyInfo.isInsideSecureHardware() ? 1 : 0;
                    }
                }
                return level;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Uses SHA256withECDSA, the only digest the keystore key allows; the result is the
         * provider's encoded ECDSA signature.
         */
        public static byte[] signData(PrivateKey privateKey, byte[] data) {
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{privateKey, data}, null,
                        changeQuickRedirect, true, "b3002fc8a6f51f79bdf76e771c4e513e");
                if (proxy != null) {
                    return (byte[]) proxy.result;
                }

                Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                signature.initSign(privateKey);
                signature.update(data);
                return signature.sign();
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public static boolean verifySignature(Certificate certificate, byte[] data, byte[] signatureBytes) {
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{certificate, data, signatureBytes},
                        null, changeQuickRedirect, true, "5d634c60d178e81fb6b57c952202bbe1");
                if (proxy != null) {
                    return (boolean) proxy.result;
                }

                Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                // Verifies with the public key of the given certificate, so a true result ties the
                // signing private key to that certificate.
                signature.initVerify(certificate);
                signature.update(data);
                return signature.verify(signatureBytes);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * @param certBytes 证书数据
         */
        public static Certificate parseCertificate(byte[] certBytes) {
            // generateCertificate reads a single certificate, so when the bytes hold a chain only
            // the first certificate is parsed and used.
            try {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{certBytes}, null,
                        changeQuickRedirect, true, "a346e61a6f2ce3de58da13cb8c2e4ec8");
                if (proxy != null) {
                    return (Certificate) proxy.result;
                }
                InputStream inStream = new ByteArrayInputStream(certBytes);
                CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE);
                Certificate certificate = certificateFactory.generateCertificate(inStream);
                inStream.close();
                return certificate;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * @param certBytes 证书数据
         * @return 如果证书与私钥一致，返回true，否则false
         */
        public static boolean selfCheck(byte[] certBytes, PrivateKey privateKey) {
            // Signs the fixed bytes of "test" with the local private key and verifies them against
            // the certificate's public key; true means the two halves belong together.
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{certBytes, privateKey},
                    null, changeQuickRedirect, true, "85088ba6b5e70f1ffcfac690fd1dc740");
            if (proxy != null) {
                return (boolean) proxy.result;
            }

            final byte[] testStr = "test".getBytes();
            byte[] signBytes = signData(privateKey, testStr);
            boolean succeed = verifySignature(parseCertificate(certBytes), testStr, signBytes);
            // Only a clean false result is reported here; an exception from signing, parsing or
            // verifying goes straight to the caller, whose catch in isKeyMatch turns it into
            // false.
            if (!succeed) {
                EventReporter.reportVerifyFailure();
            }
            return succeed;
        }

        // 不声明受检异常地重新抛出
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is unchecked, so the original exception, checked or not, is thrown as it
            // is; the RuntimeException return type lets callers write "throw sneakyThrow(e)",
            // although this method never returns.
            throw (T) thrown;
        }
    }
}
