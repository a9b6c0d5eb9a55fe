// Stand-in for the core SDK's shared executors and Gson.
package com.microblink.core.internal

import com.google.gson.Gson
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class ExecutorSupplier private constructor() {
    private val io: Executor = Executors.newCachedThreadPool()

    fun io(): Executor = io

    companion object {
        private val instance = ExecutorSupplier()

        fun getInstance() = instance
    }
}

object SerializationUtils {
    val gson = Gson()
}
