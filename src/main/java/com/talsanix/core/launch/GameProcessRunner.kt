/*
 * Starts a LaunchPlan's process and hands each output line to a callback.
 */
package com.talsanix.core.launch

interface GameProcessRunner {
    fun start(plan: LaunchPlan, onOutputLine: (String) -> Unit): Process
}
