// Stand-in for Google's authorization service behind Play services' Identity.getAuthorizationClient, which
// Robolectric lacks (authorize fails with ApiException 17): the Google account signed in on this device grants every
// requested scope at once, with an access token that the Drive stand-in (DriveStandIn) maps back to that account.
// Installed for every Robolectric run by the shadows= line of src/test/resources/robolectric.properties.
package fr.dorberia.android.stubs

import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class, isInAndroidSdk = false)
class ShadowIdentity {
    companion object {
        /** The Google account signed in on this device; with none, authorization fails as if the user declined. */
        @JvmStatic var account: String? = "user@example.com"

        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient = Proxy.newProxyInstance(
            AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java),
        ) { _, method, arguments ->
            if (method.name != "authorize") throw UnsupportedOperationException("the sign-in stand-in only authorizes")
            val request = arguments[0] as AuthorizationRequest
            val signedIn = account ?: return@newProxyInstance Tasks.forException<AuthorizationResult>(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
            DriveStandIn.start()
            Tasks.forResult(AuthorizationResult(null, DriveStandIn.token(signedIn), null, request.requestedScopes.map { it.scopeUri }, null, null))
        } as AuthorizationClient
    }
}
