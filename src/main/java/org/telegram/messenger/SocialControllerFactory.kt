package org.telegram.messenger

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity-1 reference to the SocialController(Int) constructor.
 */
private object SocialControllerFactory : FunctionReferenceImpl(1, SocialController::class.java, "<init>", "<init>(I)V", 0), Function1<Int, SocialController> {
    override fun invoke(p1: Int): SocialController {
        return SocialController(p1)
    }
}
