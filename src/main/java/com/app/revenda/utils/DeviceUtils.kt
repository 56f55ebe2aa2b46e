/*
 * Works out and keeps a per-install device identifier, rejects identifiers that appear in a list
 * of bad serials downloaded from the update server, and adds helpers for DRM ids, emulator checks
 * and MD5. The companion object keeps the resolved id in androidId and the raw list text in
 * seriaisBugados. checkDeviceNrSerial refreshes that list on the network and in a local file, and
 * getDeviceId loads it from the file when memory is empty. Because getDeviceId returns its cached
 * id first, a list refreshed after the first resolution does not re-check an id already cached.
 */
package com.app.revenda.utils

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitString

import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Locale
import java.util.UUID

class DeviceUtils {
    companion object {
        val fileNameSerialBugado = "seriais_bugado.txt"
        val fileNameDeviceId = "device_id.txt"
        /**
         * This runs when the companion object is first used, so a value from
         * ConfigUtils.loadUrlUpdate(0) that cannot be parsed as a URL makes that first use fail.
         * Only the host and port of this URL are kept in endpoint.
         */
        val url = URL(ConfigUtils.loadUrlUpdate(0))
        var endpoint = "http://${url.host}:${url.port}/"
        /**
         * The list is used as plain text and matched with contains, so an id counts as listed if
         * it appears anywhere in the text, even inside a longer entry.
         */
        var seriaisBugados = ""
        /**
         * Once this is non-empty, getDeviceId returns it without reading files or checking the
         * list again.
         */
        var androidId = ""

        private fun getCallerFunctionName(): String {
            val stackTrace = Thread.currentThread().stackTrace
            return if (stackTrace.size > 4) {
                val caller = stackTrace[4]
                "${caller.className}.${caller.methodName}"
            } else {
                "Caller not found"
            }
        }

        /**
         * The request has a 4000 ms timeout. On success the trimmed body replaces both the file
         * and seriaisBugados, and the method returns true. On any exception it logs and returns
         * false, and the earlier file and memory values stay as they were.
         */
        suspend fun checkDeviceNrSerial(context: Context): Boolean {
            val file = File(context.filesDir, fileNameSerialBugado)
            try {
                val seriais = Fuel.get(
                    "${endpoint}serialBugado"
                ).timeout(4000).awaitString()

                seriais.let {
                    file.writeText(it.trim())
                    seriaisBugados = it.trim()
                    return true
                }
            }catch (e: Exception) {
                Log.e("DeviceUtils", "Exceção ao baixar seriais", e)
                return false
            }
        }

        /**
         * Returns true only on an exact match with an entry. The call to getDeviceId may create
         * and save an id as a side effect.
         */
        fun checkIsDeveloperDevice(context: Context): Boolean{
            return listOf("26585128F05603E3",
                "C33422017939460A",
                "1B425FD0A8FFFD56",
                "375D571516672FD0",
                "AB1D8956B07BCDC3",
                "17F23C1358656D09",
                "8BD2DFC8AB5658C0",
                "C7D8ED723DC47D7D"
            ).indexOf(getDeviceId(context)) != -1
        }

        fun checkIsDeveloperLocalDevice(context: Context): Boolean{
            return listOf(
                "DBA41B6A88EC22DF",
                "E70D3049F7E00A31",
                "8373E270AC28C479",
                "2AAC8EF709C4DF6B",
                "1B425FD0A8FFFD56",
                "B33418F03FBC7F50",
                "4BF8D5B2124ACCDC",
                "12D3C511E8D01E50",
                "EE8CC53EFFCB9604"
            ).indexOf(getDeviceId(context)) != -1
        }

        /**
         * The id is resolved in this order: the cached value, a hidden file in public Downloads,
         * the saved internal file, ANDROID_ID, Build.SERIAL, and finally a random value. The
         * result is always written back so later launches get the same id.
         */
        fun getDeviceId(context: Context): String {
            //Aqui armazeno para acelerar o retorno do deviceId
            if(androidId.isNotEmpty())
            {
                return androidId
            }

            //Alimenta a lista de seriais bugados
            if(seriaisBugados.isEmpty()) seriaisBugados = getFromFile(context)

            try {
                // A file in the public Downloads folder overrides the saved id. It is copied over
                // the internal file and then deleted, so it is imported only once. Failures such
                // as denied storage access are ignored.
                val path = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/.device_id.txt"
                val downloadedFile = File(path)
                if (downloadedFile.exists()) {
                    downloadedFile.copyTo(File(context.filesDir, fileNameDeviceId), overwrite = true)
                    downloadedFile.delete()
                }
            }catch (_:Exception){}

            val deviceIdFile = File(context.filesDir, fileNameDeviceId)
            if(deviceIdFile.exists()) {
                // A saved id that is empty or listed is not returned. Control falls through, a new
                // id is chosen, and it overwrites the file.
                androidId = deviceIdFile.readText(Charset.defaultCharset()).trim()
                if(androidId.trim().isNotEmpty() && !seriaisBugados.contains(androidId)){
                    return androidId
                }
            }


            //Gero um codigo aleatorio caso nao consiga obter o deviceID
            val tempSerial = UUID.randomUUID().toString().replace("-", "").substring(0, 16).uppercase()
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).uppercase()

            //Caso o ANDROID_ID esteja na lista de seriais bugados, tento o Build.SERIAL antes de usar o aleatorio
            if(seriaisBugados.contains(androidId))
            {
                try{
                    androidId = Build.SERIAL.uppercase()
                    if(seriaisBugados.contains(androidId)){
                        // The random fallback is a UUID with its hyphens removed (32 hex
                        // characters), cut to its first 16 characters and uppercased.
                        androidId = tempSerial
                    }
                }catch(e: Exception){
                    androidId = tempSerial
                }
            }

            //Salvo o serial novo gerado para deixar fixo no device
            deviceIdFile.writeText(androidId)
            return androidId
        }

        /**
         * Returns the list text untrimmed, or an empty string when the file is missing or cannot
         * be read.
         */
        fun getFromFile(context: Context): String{
            try {
                val file = File(context.filesDir, fileNameSerialBugado)
                if (file.exists()) {
                    return file.readText(Charset.defaultCharset())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * On API 28 and higher this first tries the Widevine device unique id and hex-encodes it;
         * for example, byte -1 becomes "ff" and then "FF". The finally block releases MediaDrm
         * even when reading the property throws. If Widevine fails, or on older APIs, it returns
         * the uppercased ANDROID_ID.
         */
        fun getUniqueDRMId(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val widevineUuid =
                    UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed") // Widevine UUID
                try {
                    val mediaDrm = MediaDrm(widevineUuid)
                    val deviceUniqueId = try { mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) } finally { mediaDrm.release() }
                    return deviceUniqueId.joinToString("") { "%02x".format(it) }.uppercase()
                } catch (e: Exception) {
                    Log.d("DRM", "Widevine não disponível: ${e.message}")
                }
            }

            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).uppercase()
        }

        /**
         * Returns true on the first heuristic that matches. The brand and device check needs both
         * of them to start with "generic".
         */
        fun isEmulator(): Boolean {
            // - Fingerprint começa com "generic" ou "unknown"
            if (Build.FINGERPRINT.startsWith("generic")) return true
            if (Build.FINGERPRINT.startsWith("unknown")) return true

            // - Modelo contém "google_sdk" ou "Emulator"
            if (Build.MODEL.contains("google_sdk")) return true
            if (Build.MODEL.contains("Emulator")) return true

            // - SDK built for x86
            if (Build.MODEL.contains("Android SDK built for x86")) return true

            // - Manufacturer contém "Genymotion"
            if (Build.MANUFACTURER.contains("Genymotion")) return true

            // - Brand/device começam com "generic"
            if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) return true

            // - Produto é "google_sdk"
            if ("google_sdk" == Build.PRODUCT) return true

            return false
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun md5Hash(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(input.toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun setDeviceId(context: Context, nrSerial: String){
            var nSerial = nrSerial
            if(nSerial.isEmpty()){
                val dateNow = Date()
                nSerial = dateNow.time.toString() // Converte o timestamp de hoje para uma string
                nSerial = md5Hash(nSerial).uppercase()
            }
            SaveInfoHelper.writeSerial(context, nSerial)
        }
    }
}
