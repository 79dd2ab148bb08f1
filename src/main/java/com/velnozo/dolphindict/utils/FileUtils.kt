/*
 * Manages files in the app's cache directory. It creates temporary image files in a temp
 * subfolder, names the fixed avatar crop file, and reports or clears the total cache size.
 * getCacheSizeText sums file lengths recursively and formats them in B/K/M/G units, and clearCache
 * deletes recursively.
 */
package com.velnozo.dolphindict.utils

import android.content.Context
import java.io.File
import java.text.DecimalFormat

class FileUtils {
    companion object {
        /**
         * Each call creates a new uniquely named image_…temp file. The folder is created first
         * because createTempFile needs an existing directory.
         */
        fun createCacheTempFile(context: Context): File {
            val tempRoot = File(context.cacheDir, "temp")
            if (!tempRoot.exists()) {
                tempRoot.mkdirs()
            }
            return File.createTempFile("image_", ".temp", tempRoot)
        }

        /** The fixed file an avatar crop is written to. */
        fun getCropFile(context: Context): File {
            return File(context.cacheDir, "crop_avatar.jpg")
        }

        fun getCacheSizeText(context: Context): String {
            val root = context.cacheDir
            val size = calculateSize(root)
            return formatSize(size)
        }

        fun clearCache(context: Context) {
            val root = context.cacheDir
            deleteRecursively(root)
        }

        private fun formatSize(size: Long): String {
            val f = DecimalFormat("0.00")
            // Thresholds are powers of 1024, each shown with two decimals; for example, 1536 bytes
            // gives 1536 / 1024 = 1.50K.
            return if (size < 1024) {
                return f.format(size.toDouble()) + "B"
            } else if (size < 1048576) {
                return f.format(size.toDouble() / 1024) + "K"
            } else if (size < 1073741824) {
                return f.format(size.toDouble() / 1048576) + "M"
            } else {
                return f.format(size.toDouble() / 1073741824) + "G"
            }
        }

        private fun calculateSize(root: File): Long {
            if (root.isFile) {
                return root.length()
            }
            var ans = 0L
            // A directory's size is the sum of its children's sizes; an unreadable directory
            // (listFiles null) adds 0.
            root.listFiles()?.forEach {
                ans += calculateSize(it)
            }
            return ans
        }

        /**
         * Deletes children depth-first and stops at the first failed deletion, returning false.
         * Otherwise it deletes root last, so clearCache also removes the cache directory itself.
         */
        private fun deleteRecursively(root: File): Boolean {
            if (root.isDirectory) {
                root.list().forEach {
                    if (deleteRecursively(File(root, it)) == false) {
                        return false
                    }
                }
            }
            return root.delete()
        }
    }
}
