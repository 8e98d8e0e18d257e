/*
 * Downloads a map package described by the JSON "descriptor" input into a partial file, then
 * validates it, renames it to the final file and activates it through PackageStore. An already
 * valid destination is activated without downloading. A partial file shorter than the package is
 * resumed with an HTTP Range request. Progress is published as "bytes" and then a "verifying"
 * phase. Each failure returns a "reason" of storage, cancelled, integrity, network or package.
 */
package sa.ralrelin.maps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import sa.ralrelin.data.Regions

class PackageWorker(
  context: Context,
  params: WorkerParameters
) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val store = PackageStore(applicationContext, Regions(applicationContext))
    // A missing "descriptor" throws here, before the try block, so no reason is reported.
    val p = PackageDescriptor.parse(JSONObject(inputData.getString("descriptor")!!), store.regions)
    val destination = store.file(p)
    val part = store.part(p)
    if (destination.exists() && runCatching { store.validate(p, destination) }.isSuccess) {
      store.activate(p)
      return@withContext Result.success()
    }
    // A part file that is not shorter than p.bytes cannot be a prefix, so it is deleted. For
    // example, a 40 MB part of a 100 MB package resumes at offset 40 MB.
    val offset = if (part.exists() && part.length() < p.bytes) part.length() else { part.delete(); 0L }
    // Needs the remaining bytes plus 64 MiB of headroom. With 60 MB left to fetch, about 124 MB
    // must be free.
    if (store.context.filesDir.usableSpace < p.bytes - offset + 64L * 1024 * 1024) {
      return@withContext Result.failure(workDataOf("reason" to "storage"))
    }
    // Redirects are not followed, so a 3xx answer fails the status check below.
    val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).followRedirects(false).build()
    val request = Request.Builder().url(p.url).apply { if (offset > 0) header("Range", "bytes=$offset-") }.build()
    try {
      client.newCall(request).execute().use { response ->
        // A partial download is only continued when the server answers the range request with 206.
        val resuming = offset > 0 && response.code == 206
        response.header("Content-Range")?.takeIf { resuming }?.let {
          val match = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(it)
          // The range must start at the offset and report the package's full size. Otherwise the
          // failed check reaches the final catch, which deletes the part.
          check(match != null && match.groupValues[1].toLong() == offset && match.groupValues[3].toLong() == p.bytes) { "Invalid content range" }
        }
        check(response.code == 200 || resuming) { "HTTP ${response.code}" }
        // A 200 answer to a range request restarts from zero, and the stream then opens without
        // append.
        if (!resuming && offset > 0) part.delete()
        val body = checkNotNull(response.body) { "Empty package" }
        val input = body.byteStream()
        var written = if (resuming) offset else 0L
        var reported = written
        FileOutputStream(part, resuming).use { out ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            if (isStopped) return@withContext Result.failure(workDataOf("reason" to "cancelled"))
            val read = input.read(buffer); if (read < 0) break
            if (written + read > p.bytes) return@withContext Result.failure(workDataOf("reason" to "integrity"))
            out.write(buffer, 0, read); written += read
            // Progress is reported every 256 KiB and at the exact final size.
            if (written - reported >= 256L * 1024 || written == p.bytes) {
              setProgress(workDataOf("bytes" to written))
              reported = written
            }
          }
        }
      }
      setProgress(workDataOf("bytes" to p.bytes, "phase" to "verifying"))
      // A part that fails validation is discarded, so the next run downloads from scratch.
      runCatching { store.validate(p, part) }.onFailure { part.delete(); return@withContext Result.failure(workDataOf("reason" to "integrity")) }
      check(part.renameTo(destination)) { "Could not activate package" }
      store.activate(p)
      Result.success()
    } catch (_: IOException) {
      Result.failure(workDataOf("reason" to "network"))
    } catch (exception: CancellationException) {
      // A stopped worker keeps its partial file for the next run to resume.
      throw exception
    } catch (_: Throwable) {
      part.delete()
      Result.failure(workDataOf("reason" to "package"))
    }
  }
}
