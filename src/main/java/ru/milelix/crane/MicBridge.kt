/*
 * Records 16-bit mono microphone audio at 16 kHz straight into a WAV file in the app cache, driven
 * by the JavaScript bridge calls. start opens the first audio source that actually records, writes
 * a placeholder 44-byte header and launches a worker thread that appends raw samples and updates a
 * loudness value. pause and resume stop and restart the same recorder over the same file. finish
 * patches the header with the real sizes, copies the file to a second cache name and releases the
 * recorder, while cancel deletes both files. The open file and its path are shared with the worker
 * and with snapshot under one lock.
 */
package ru.milelix.crane

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

// Голосовые реплики пишем в WAV прямо при записи, а не копим в памяти.
class MicBridge(private val activity: CrmActivity) {
    /**
     * Used both to open the recorder and to write the WAV header, so the two always agree.
     */
    private val rate = 16000
    /**
     * Guards file and path, which the worker thread, the bridge calls and snapshot all touch.
     */
    private val fileLock = Any()

    /**
     * Clearing it makes the worker loop exit; volatile because the worker thread reads it.
     */
    @Volatile private var running = false
    /**
     * Last loudness 0..100, written by the worker and read by level() on another thread.
     */
    @Volatile private var level = 0
    private var audio: AudioRecord? = null
    private var thread: Thread? = null
    private var focus: AudioFocusRequest? = null
    private var file: RandomAccessFile? = null
    private var path: File? = null

    @JavascriptInterface
    fun start(): String {
        // Stops any worker left from an earlier call before a new recorder is opened.
        shutdown()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestMic()
            return "Разрешите микрофон приложению ACME и нажмите кнопку ещё раз."
        }

        // Drops the previous recording, its finished copy, recorder and focus, so only one take
        // exists at a time.
        synchronized(fileLock) { closeFile(true) }
        releaseRecord()
        val min = AudioRecord.getMinBufferSize(
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (min <= 0) return "Микрофон не открылся. Нажмите кнопку ещё раз."
        // The recorder gets twice the minimum buffer, while the worker reads chunks of the minimum
        // size.
        val buffer = min * 2
        var found: AudioRecord? = null
        // Пробуем источники по очереди, пока один не начнёт запись.
        for (source in intArrayOf(
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.CAMCORDER,
        )) {
            val candidate = runCatching {
                AudioRecord(
                    source,
                    rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buffer,
                )
            }.getOrNull() ?: continue
            if (candidate.state != AudioRecord.STATE_INITIALIZED) {
                candidate.release()
                continue
            }
            if (runCatching { candidate.startRecording() }.isFailure) {
                candidate.release()
                continue
            }
            // A source can start without error yet not be recording; such a candidate is released
            // and the next one tried.
            if (candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                found = candidate
                break
            }
            candidate.release()
        }
        val rec = found ?: return "Микрофон не открылся. Нажмите кнопку ещё раз."

        val tmp = File(activity.cacheDir, "voice.wav")
        val f = RandomAccessFile(tmp, "rw")
        f.setLength(0)
        // A header with zero sizes reserves the first 44 bytes; samples are appended after it and
        // writeHeader fills in the sizes later.
        f.write(wavHeader(0))
        synchronized(fileLock) {
            file = f
            path = tmp
        }

        audio = rec
        requestFocus()
        // Must be set before the worker starts, or pump would see false and return at once.
        running = true
        level = 0
        val worker = Thread(
            { pump(rec, min) },
            "st-mic",
        )
        worker.start()
        thread = worker
        return "ok"
    }

    // Пауза: останавливаем микрофон и сохраняем уже записанное.
    @JavascriptInterface
    fun pause(): String {
        // The recorder is kept, not released, so resume can restart it and keep appending to the
        // same file.
        running = false
        runCatching { audio?.stop() }
        thread?.join(2000)
        thread = null
        // Updates the sizes so the paused file already reads as valid WAV.
        synchronized(fileLock) { writeHeader() }
        return "ok"
    }

    @JavascriptInterface
    fun resume(): String {
        // Fails after finish or cancel, since both release the recorder and clear audio.
        val rec = audio ?: return "Микрофон не открылся. Нажмите кнопку ещё раз."
        if (rec.state != AudioRecord.STATE_INITIALIZED) return "Микрофон не открылся. Нажмите кнопку ещё раз."
        if (runCatching { rec.startRecording() }.isFailure) {
            return "Микрофон не открылся. Нажмите кнопку ещё раз."
        }
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            return "Микрофон не открылся. Нажмите кнопку ещё раз."
        }
        running = true
        // The new worker appends after the existing data, because writeHeader restores the file
        // pointer after patching the header.
        val worker = Thread(
            { pump(rec, 4096) },
            "st-mic",
        )
        worker.start()
        thread = worker
        return "ok"
    }

    // Дописываем размеры данных в заголовок WAV и закрываем файл.
    @JavascriptInterface
    fun finish(): String {
        running = false
        runCatching { audio?.stop() }
        thread?.join(2000)
        thread = null
        synchronized(fileLock) {
            // The header is patched while the handle is still open, before close clears it.
            writeHeader()
            runCatching { file?.close() }
            file = null
            val tmp = path
            if (tmp != null && tmp.exists()) {
                // Копия под отдельным именем, её читает snapshot(true).
                tmp.copyTo(File(activity.cacheDir, "voice-ready.wav"), overwrite = true)
            }
        }
        // Releasing also gives up audio focus; after this only start can record again.
        releaseRecord()
        return "ok"
    }

    @JavascriptInterface
    fun cancel() {
        running = false
        runCatching { audio?.stop() }
        thread?.join(2000)
        thread = null
        // Deletes both the working file and the finished copy.
        synchronized(fileLock) { closeFile(true) }
        releaseRecord()
    }

    /**
     * Reads the volatile value without locking, so the page can poll it cheaply.
     */
    @JavascriptInterface
    fun level(): Int = level

    // ready=true читает копию, сделанную в finish; иначе текущий файл с обновлённым заголовком.
    fun snapshot(ready: Boolean): ByteArray? = synchronized(fileLock) {
        val src = if (ready) File(activity.cacheDir, "voice-ready.wav") else path
        // Returns null while the file holds no samples beyond the 44-byte header.
        if (src == null || !src.exists() || src.length() <= 44) return null
        // Refreshes the sizes so a file read mid-recording is a complete WAV.
        if (!ready) writeHeader()
        src.readBytes()
    }

    private fun pump(rec: AudioRecord, size: Int) {
        // At least 640 bytes, which is 320 samples or 20 ms at 16 kHz.
        val buf = ByteArray(size.coerceAtLeast(640))
        while (running) {
            val n = rec.read(buf, 0, buf.size)
            if (n <= 0) continue
            synchronized(fileLock) {
                // Write errors are swallowed; once closeFile clears file, chunks are dropped.
                runCatching { file?.write(buf, 0, n) }
            }
            level = loud(buf, n)
        }
    }

    private fun releaseRecord() {
        runCatching { audio?.release() }
        audio = null
        abandonFocus()
    }

    private fun shutdown() {
        running = false
        runCatching { audio?.stop() }
        thread?.join(2000)
        thread = null
    }

    /**
     * Callers hold fileLock; with delete=false the files stay on disk.
     */
    private fun closeFile(delete: Boolean) {
        runCatching { file?.close() }
        file = null
        if (delete) {
            path?.delete()
            File(activity.cacheDir, "voice-ready.wav").delete()
        }
        path = null
    }

    // Уровень громкости 0..100 по среднеквадратичному значению 16-битных отсчётов.
    private fun loud(data: ByteArray, size: Int): Int {
        var sum = 0.0
        var count = 0
        var index = 0
        // Steps two bytes per sample; an odd trailing byte is ignored.
        while (index + 1 < size) {
            // Little-endian: the low byte is masked to unsigned, the high byte keeps its sign.
            val value = ((data[index].toInt() and 0xff) or (data[index + 1].toInt() shl 8)).toShort()
            val part = value / 32768.0
            sum += part * part
            count++
            index += 2
        }
        if (count == 0) return 0
        // Example: an RMS of 0.1 gives 32, and an RMS of 0.3125 or more is clamped to 100.
        return minOf(100, (sqrt(sum / count) * 320).toInt())
    }

    private fun writeHeader() {
        val f = file
        if (f != null) {
            // Remembers the append position so the worker keeps writing after the data once the
            // header is rewritten.
            val end = f.filePointer
            // Data size is everything past the 44-byte header, clamped to 0..Int.MAX_VALUE to fit
            // the 32-bit field.
            val body = (f.length() - 44).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            f.seek(0)
            f.write(wavHeader(body))
            f.seek(end)
            return
        }
        // With no open handle, as after finish, the header is patched in the file on disk.
        val tmp = path ?: return
        if (!tmp.exists()) return
        RandomAccessFile(tmp, "rw").use { disk ->
            val body = (disk.length() - 44).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            disk.seek(0)
            disk.write(wavHeader(body))
        }
    }

    /**
     * Builds a 44-byte PCM WAV header in little-endian order; one second of audio is 32000 data
     * bytes, giving a RIFF size of 32036.
     */
    private fun wavHeader(dataBytes: Int): ByteArray {
        val out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray())
        out.putInt(36 + dataBytes)
        out.put("WAVE".toByteArray())
        out.put("fmt ".toByteArray())
        out.putInt(16)
        // Format 1 (PCM), then one channel.
        out.putShort(1)
        out.putShort(1)
        out.putInt(rate)
        // Byte rate is two bytes per mono sample times the rate, 32000; block align is 2 and bits
        // per sample 16.
        out.putInt(rate * 2)
        out.putShort(2)
        out.putShort(16)
        out.put("data".toByteArray())
        out.putInt(dataBytes)
        return out.array()
    }

    private fun requestFocus() {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Transient exclusive focus asks other players to stay quiet while recording.
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attrs)
            .build()
        am.requestAudioFocus(focus!!)
    }

    private fun abandonFocus() {
        // Nothing to do if focus was never requested or was already abandoned.
        val req = focus ?: return
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.abandonAudioFocusRequest(req)
        focus = null
    }
}
