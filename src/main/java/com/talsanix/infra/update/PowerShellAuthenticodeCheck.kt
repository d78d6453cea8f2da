package com.talsanix.infra.update

import com.talsanix.core.service.AuthenticodeCheck
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Runs PowerShell Authenticode status/subject check for downloaded builds. */
class PowerShellAuthenticodeCheck : AuthenticodeCheck {
    override fun problem(file: Path, publisher: String): String? {
        // The path goes in through an environment variable, not the script text, so quotes or $ in
        // the path are never parsed as PowerShell.
        val script =
            "\$s = Get-AuthenticodeSignature -LiteralPath \$env:FIREOUT_SIGNED_FILE; " +
                "\$s.Status.ToString(); " +
                "if (\$s.SignerCertificate) { \$s.SignerCertificate.Subject }"
        val process = ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            script,
        )
            .redirectErrorStream(true)
            .apply { environment()["FIREOUT_SIGNED_FILE"] = file.toAbsolutePath().toString() }
            .start()

        // Output is read to the end on another thread while waiting, so the process can't stall on a
        // full pipe and one that never closes its output still times out. Blank lines are dropped.
        val reader = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
        val finished = process.waitFor(TIMEOUT_S, TimeUnit.SECONDS)
        if (!finished) process.destroyForcibly()
        val output = (if (finished) reader.get() else "")
            .lines().map { it.trim() }.filter { it.isNotEmpty() }

        // The first line is the status and the second is the subject. The subject is empty when
        // there is no signer certificate.
        val status = output.firstOrNull()
        val subject = output.getOrNull(1).orEmpty()

        // The timeout is checked first, so output from a killed process is never judged.
        return when {
            !finished -> "the signature check timed out"
            status == null -> "the signature couldn't be read"
            status != "Valid" -> "its digital signature is $status"
            // The CN may be quoted or bare and must equal the publisher, matched case-insensitively.
            !Regex("(^|,)\\s*CN=(\"?)${Regex.escape(publisher)}\\2\\s*(,|$)", RegexOption.IGNORE_CASE)
                .containsMatchIn(subject) -> "it's signed by \"$subject\", not $publisher"
            else -> null
        }
    }

    private companion object {
        const val TIMEOUT_S = 30L
    }
}
