/*
 * Lazily builds one instance with double-checked locking. Only the first call's argument is used,
 * and the creator is released after that call.
 */
package it.norrezo.android.appengine.library.common

open class SingletonHolder<out T, in A : Any?>(creator: (A) -> T) {
    
    @Volatile private var instance: T? = null
    private var creator: ((A) -> T)? = creator

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).apply {
            instance = this
            creator = null
        }
    }
}
