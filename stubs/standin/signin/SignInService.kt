// Stand-in for the sign-in service (not rebuilt): signs a local account in, without UI.
package standin.signin

import java.util.UUID

data class SignInAccount(val openId: String, val accessToken: String)

object SignInService {

    @Volatile
    var currentAccount: SignInAccount? = null
        private set

    /** Reports the signed-in account, signing a new local one in when there is none. */
    fun signIn(callback: (Result<SignInAccount>) -> Unit) {
        val account = synchronized(this) {
            currentAccount ?: SignInAccount(UUID.randomUUID().toString(), UUID.randomUUID().toString())
                .also { currentAccount = it }
        }
        callback(Result.success(account))
    }
}
