/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and carries them as Base64, and builds a
 * JSON object from raw fragments. Both cipher methods derive the key and the IV from the
 * secretKey's UTF-8 bytes, so only the same string reverses a result. Failures are logged and
 * returned as an empty string.
 */
package billing.security

import android.util.Base64
import com.bravinex.util.LogUtil
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object BillingSecurity {

    /**
     * 使用 AES 加密数据
     * @param data 待加密数据
     * @param secretKey 秘钥
     * @return Base64 编码后的密文
     */
    fun encrypt(data: String, secretKey: String): String {
        return try {
            val keyData = secretKey.toByteArray(Charset.forName("UTF-8"))
            // The check counts bytes, not characters: 16 ASCII characters give AES-128, but a
            // 16-character key with non-ASCII letters exceeds 16 bytes and is rejected.
            if (keyData.size !in intArrayOf(16, 24, 32)) {
                LogUtil.e("BillingSecurity", "Invalid AES key length: ${keyData.size}. Must be 16, 24 or 32 bytes.")
                return ""
            }
            val plainText = data.toByteArray(Charset.forName("UTF-8"))
            val ivSpec = IvParameterSpec(keyData)
            val keySpec = SecretKeySpec(keyData, "AES")

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

            // NO_WRAP keeps the ciphertext on one line with no trailing newline.
            Base64.encodeToString(cipher.doFinal(plainText), Base64.NO_WRAP)
        } catch (e: Exception) {
            LogUtil.e("BillingSecurity", "Encrypt error: ${e.message}")
            ""
        }
    }

    /**
     * 使用 AES 解密数据
     * @param encryptedData Base64 编码的密文
     * @param secretKey 秘钥
     * @return 解密后的字符串
     */
    fun decrypt(encryptedData: String, secretKey: String): String {
        return try {
            val keyData = secretKey.toByteArray(Charset.forName("UTF-8"))
            if (keyData.size !in intArrayOf(16, 24, 32)) {
                LogUtil.e("BillingSecurity", "Invalid AES key length: ${keyData.size}. Must be 16, 24 or 32 bytes.")
                return ""
            }
            val ivSpec = IvParameterSpec(keyData)
            val keySpec = SecretKeySpec(keyData, "AES")

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            val decodedBytes = Base64.decode(encryptedData, Base64.NO_WRAP)
            // A wrong key or altered ciphertext usually fails the padding check and throws into
            // the catch; an empty result can also mean the plaintext was empty.
            String(cipher.doFinal(decodedBytes), Charset.forName("UTF-8"))
        } catch (e: Exception) {
            LogUtil.e("BillingSecurity", "Decrypt error: ${e.message}")
            ""
        }
    }

    /**
     * 构造 infojson
     */
    fun buildInfoJson(info: String, price: String?): String {
        val sb = StringBuilder()
        sb.append("{") // Start object
        // info and price go in verbatim, so each must already be valid JSON text; for example,
        // info {"a":1} and price 9.99 give {"info":{"a":1},"price":9.99}.
        sb.append("\"info\":").append(info) // info 本身是 JSON 字符串，不能加引号

        // A null or blank price drops the price key entirely.
        if (!price.isNullOrBlank()) {
            sb.append(",")
            sb.append("\"price\":").append(price) // 价格部分既不能加 ""，也不能转义
        }

        sb.append("}") // End object
        return sb.toString()
    }
}
