/*
 * Builds an SDKConfig and DeviceInfo from fixed test values and installs them into MiniSDKContext,
 * CMSharedPreferences and OAuthConst. loginUser then stores a server-issued token as the logged-in
 * user.
 */
package testsupport

import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import org.robolectric.RuntimeEnvironment
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64

/**
 * The SDK's base layer set up as MiniPlayerSDK.setUpSdk does, with a throw-away signing key.
 */
object TestSdk {
    /**
     * Generated once per JVM on first use, so every config() call and every priKey read share one
     * 2048-bit RSA pair.
     */
    val keyPair: KeyPair by lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    }

    val priKey: String get() = Base64.getEncoder().encodeToString(keyPair.private.encoded)

    fun config(appSecret: String = "test-secret"): SDKConfig = SDKConfig.Builder()
        .appId("test-app")
        .appSecret(appSecret)
        .rsaPriKey(priKey)
        .clientType("android")
        .build()

    val device: DeviceInfo = DeviceInfo.Builder()
        .channel("test").deviceId("device-1").deviceType("phone").appVer("1.0")
        .os("android").osVer("15").brand("brand").model("model").clientIp("127.0.0.1")
        .build()

    fun attach(config: SDKConfig = config()): SDKConfig {
        // Touched first so the server is running and the base URL property is set before the SDK
        // context is attached.
        TestServer.server
        val app = RuntimeEnvironment.getApplication()
        MiniSDKContext.attachApplication(app)
        MiniSDKContext.sdkConfig = config
        CMSharedPreferences.init(app, config)
        OAuthConst.initDeviceInfo(device)
        return config
    }

    /** Stores a user login the stand-in server issued, as the page's login would. */
    fun loginUser(ttlSeconds: Long = 3600): Map<String, Any> {
        // Of the returned token map, only accessToken is stored, together with the login flag.
        val token = TestServer.server.userLogin("user-1", ttlSeconds)
        CMSharedPreferences.putString("accessToken", token["accessToken"] as String)
        CMSharedPreferences.putBoolean("key_has_login", true)
        return token
    }
}
