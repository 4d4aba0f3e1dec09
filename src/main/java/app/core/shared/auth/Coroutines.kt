package app.core.shared.auth

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// The blocks the register-phone and sign-up screens launch in the view model's scope. The last
// constructor argument is the completion a compiled suspend lambda takes; launch supplies its own.

/** Requests a code to register the phone number. */
class RequestOtpCoroutine(
    private val viewModel: AuthViewModel, private val countryCode: String, private val phoneNumber: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.requestPhoneOtp(countryCode, phoneNumber)
}

/** Registers the phone number with its code. */
class VerifyOtpCoroutine(
    private val viewModel: AuthViewModel, private val otp: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.registerPhoneNumber(otp)
}

/** Requests a code to sign up with a new phone number. */
class RequestSignUpOtpCoroutine(
    private val viewModel: AuthViewModel, private val countryCode: String, private val phoneNumber: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.requestSignUpOtp(countryCode, phoneNumber)
}

/** Creates the account with the code, email, user id and password. */
class AuthenticateSignUpCoroutine(
    private val viewModel: AuthViewModel, private val otp: String, private val email: String,
    private val userId: String, private val password: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.signUp(otp, email, userId, password)
}
