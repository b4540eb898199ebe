/*
 * Runs a set of device-environment checks and reports, per rule id, whether each one found a risk.
 * checkByPolicy maps each rule's id to one detector function, records the Boolean result in an
 * insertion-ordered map and logs a warning for each hit. checkAll feeds it the default policy's
 * rules, and getDetectedRiskNames turns that map back into rule names. Each detector probes in a
 * fixed order (file paths, settings, system properties, installed packages, shell output, local
 * sockets, /proc files) and returns true on the first hit. Most probes are wrapped so that an
 * exception counts as no hit. The object keeps no state between calls.
 */
package com.renvovik.app.core.security

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Proxy
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

/**
 * 设备环境风险检测器
 *
 * 支持策略引擎驱动的选择性检测：
 * - checkAll(context) → 使用 default_policy 检测全部启用项
 * - checkByPolicy(context, envRules) → 仅检测策略中指定的 id 列表
 *
 * 每个检测方法对应策略文件中的一个 env_rule，通过 id 关联。
 */
object DeviceRiskChecker {

    /**
     * Log tag shared by the rule loop and by checkShizuku's warnings.
     */
    private const val TAG = "DeviceRiskChecker"

    /**
     * 按策略检测（由策略引擎调用）
     *
     * 遍历启用的 env_rule，查找对应的检测方法执行。
     * id 不匹配任何方法时输出调试日志，并记为未检测到风险。
     *
     * @param context Android Context
     * @param envRules 从策略文件中获取的启用环境检测列表
     * @return key = rule.id, value = true 表示检测到风险
     */
    fun checkByPolicy(context: Context, envRules: List<RiskControlApi.EnvRule>): Map<String, Boolean> {
        // mutableMapOf gives a LinkedHashMap, so the result keys come out in the order the rules
        // were given; an empty rule list yields an empty map.
        val result = mutableMapOf<String, Boolean>()

        // Rules run one after another on the calling thread. Several detectors start shell
        // processes, read /proc or open sockets with 200 ms timeouts, so callers should expect
        // blocking I/O here.
        for (rule in envRules) {
            // The id string is the only link between a policy rule and its detector. A rule whose
            // id is not listed still gets an entry, set to false.
            val detected = when (rule.id) {
                "root_magisk"     -> checkRootMagisk()
                "root_su"         -> checkRootSu()
                "emulator"        -> checkEmulator()
                "developer_mode"  -> checkDeveloperMode(context)
                "xposed"          -> checkXposed()
                "frida"           -> checkFrida()
                "app_modifier"    -> checkAppModifier(context)
                "multi_instance"  -> checkMultiInstance(context)
                "vpn"             -> checkVpn(context)
                "proxy"           -> checkProxy(context)
                "packet_capture"  -> checkPacketCapture(context)
                "debugger"        -> checkDebugger(context)
                "shizuku"         -> checkShizuku(context)
                // 新增检测 ID 在此添加对应的检测方法
                else -> {
                    Log.d(TAG, "Unknown rule id: ${rule.id}, skipping")
                    false
                }
            }
            // A duplicated id runs its detector again, and the later result overwrites the earlier
            // one under the same key.
            result[rule.id] = detected

            // Only hits are logged, at warn level, together with the rule's name and level; misses
            // leave no log.
            if (detected) {
                Log.w(TAG, "=== RISK DETECTED: ${rule.id} (${rule.name}) level=${rule.level} ===")
            }
        }

        return result
    }

    /**
     * 使用默认策略检测全部项
     */
    fun checkAll(context: Context): Map<String, Boolean> {
        // Delegates to checkByPolicy, so the returned keys are exactly the ids of the default
        // policy's env rules.
        val defaultPolicy = RiskControlApi.getDefaultPolicy()
        return checkByPolicy(context, defaultPolicy.envRules)
    }

    /**
     * 获取检测到风险的名称列表（人类可读）
     *
     * @param envResult checkByPolicy 的返回结果
     * @param rules 启用环境检测列表
     * @return 检测到风险的名称列表
     */
    fun getDetectedRiskNames(
        envResult: Map<String, Boolean>,
        rules: List<RiskControlApi.EnvRule>
    ): List<String> {
        // If rules repeats an id, associate keeps the last name given for it.
        val riskNameMap = rules.associate { it.id to it.name }
        // Keeps only entries whose value is true and maps each id to its name; ids with no rule in
        // rules are dropped by mapNotNull instead of being shown raw. Example: envResult
        // {vpn=true, frida=false, x=true} with rules for vpn and frida yields only the vpn rule's
        // name.
        return envResult
            .filter { it.value }
            .keys
            .mapNotNull { riskNameMap[it] }
    }

    // ============================================================
    // 检测项实现
    // ============================================================

    /**
     * Magisk Root 检测
     * 搜索 /sbin, /system/bin, /system/xbin 等路径下的 magisk 文件，
     * 通过 which 命令查找 magisk / su，
     * 检查 Build.TAGS 是否包含 test-keys
     */
    fun checkRootMagisk(): Boolean {
        // Magisk 二进制文件路径检测
        val magiskPaths = arrayOf(
            "/sbin/magisk",
            "/system/bin/magisk",
            "/system/xbin/magisk",
            "/data/adb/magisk",
            "/data/adb/modules",
            "/data/adb/magisk.db",
            "/cache/.magisk",
            "/dev/.magisk.unblock",
            "/data/magisk",
            "/data/magisk.img",
            "/data/adb/magisk.img"
        )
        // Any one existing path counts as a hit. File.exists is also true for directories, so
        // /data/adb/modules matches as readily as the binaries do.
        for (path in magiskPaths) {
            val file = File(path)
            if (file.exists()) {
                return true
            }
        }

        // 检测 magisk 命令
        try {
            // which prints the resolved path of a command found on the PATH, so a non-empty first
            // line means magisk is reachable. No output, or a failed exec, leaves result null or
            // empty and the probe falls through.
            val process = Runtime.getRuntime().exec(arrayOf("which", "magisk"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val result = reader.readLine()
            // The first line is read before waiting, and the child process is destroyed afterwards
            // whether or not it printed anything.
            process.waitFor()
            process.destroy()
            if (!result.isNullOrEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 命令执行失败，忽略
        }

        // 检测 su 命令
        try {
            // Same which probe as above, this time for su.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val result = reader.readLine()
            process.waitFor()
            process.destroy()
            if (!result.isNullOrEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // Build.TAGS 检测
        if (Build.TAGS?.contains("test-keys") == true) {
            return true
        }

        // 检测 /system 是否可写
        try {
            // createNewFile throws when the directory cannot be written, and the catch treats that
            // as no hit. The return below is reached whenever the call completes without an
            // exception, including when it returns false because the file already exists.
            val testFile = File("/system/etc/test_file_12345")
            testFile.createNewFile()
            testFile.delete()
            return true // 如果能创建文件说明系统被修改过
        } catch (_: Exception) {
            // 正常
        }

        return false
    }

    /**
     * Root su 检测
     * 在常见路径搜索 su 二进制文件，
     * 通过 mount 命令检测 system 分区是否以可写方式挂载
     */
    fun checkRootSu(): Boolean {
        // 常见 su 二进制文件路径
        val suPaths = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/su/bin/su",
            "/su/bin",
            "/system/app/Superuser.apk",
            "/system/app/superuser.apk"
        )
        // Same first-hit rule as the Magisk list. /su/bin is a directory, and the Superuser.apk
        // entries detect a package file rather than a binary.
        for (path in suPaths) {
            if (File(path).exists()) {
                return true
            }
        }

        // 通过 mount 命令检查是否有异常挂载
        try {
            // Each line of mount output describes one mounted filesystem; the loop looks for a
            // single line that contains all three substrings.
            val process = Runtime.getRuntime().exec("mount")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // These are plain substring tests. For example, "/dev/block/dm-0 /system ext4
                // rw,seclabel 0 0" qualifies because it contains /dev/block, /system and "rw".
                if (line != null && line!!.contains("/dev/block") &&
                    line!!.contains("/system") &&
                    line!!.contains("rw")
                ) {
                    // The child process is destroyed before the early return so it does not keep
                    // running.
                    process.destroy()
                    return true // system 分区可写
                }
            }
            process.waitFor()
            process.destroy()
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * 模拟器检测
     *
     * 检测策略：
     * 1. 模拟器文件特征: /dev/socket/qemud, /dev/qemu_pipe, /system/lib/libc_malloc_debug_qemu.so 等
     * 2. 系统属性特征: ro.kernel.qemu, ro.hardware, ro.product.* 等
     * 3. 特定模拟器文件: 雷电、MuMu、夜神
     * 4. Build.HARDWARE / Build.MODEL 异常值（如 "goldfish", "ranchu"）
     * 5. ro.build.characteristics 与 VirtualBox 特征
     */
    fun checkEmulator(): Boolean {
        // 1. 模拟器常见文件
        val emulatorFiles = arrayOf(
            "/dev/qemu_pipe",
            "/dev/qemu_trace",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/system/bin/qemud",
            "/dev/socket/qemud"
        )
        for (path in emulatorFiles) {
            if (File(path).exists()) {
                return true
            }
        }

        // 2. Build 特征检测（getprop）
        val buildProps = arrayOf(
            "ro.kernel.qemu" to "1",
            "ro.hardware" to "goldfish",
            "ro.hardware" to "ranchu",
            "ro.hardware.vm" to "qemu",
            "ro.product.model" to "sdk",
            "ro.product.model" to "google_sdk",
            "ro.product.model" to "Android SDK built for x86",
            "ro.product.brand" to "generic",
            "ro.product.device" to "generic",
            "ro.product.device" to "generic_x86",
            "ro.product.manufacturer" to "Genymotion",
            "ro.product.manufacturer" to "unknown",
            "ro.product.name" to "vbox86p",
            "ro.product.name" to "nox",
            "ro.product.name" to "sdk",
            "ro.board.platform" to "qemu",
            "ro.build.host" to "genymotion",
            "ro.build.host" to "Nox"
        )
        // Each pair is tested on its own, so a key can appear several times with different
        // expected values; a match on any pair returns true.
        for ((key, expectedValue) in buildProps) {
            try {
                // getSystemProperty catches its own errors and returns "" for a missing property,
                // so an unset key never equals a non-empty expected value.
                val value = getSystemProperty(key)
                // This is case-insensitive equality, not a substring test. For example, a model
                // "sdk_gphone" would not match "sdk" here.
                if (value.equals(expectedValue, ignoreCase = true)) {
                    return true
                }
            } catch (_: Exception) {
                // 忽略
            }
        }

        // 3. 特定模拟器特征
        // 雷电 / MuMu / 夜神模拟器
        val ldplayerFiles = arrayOf(
            "/system/bin/ldinit",
            "/system/bin/ldnotify",
            "/system/bin/mumu-helper",
            "/system/lib/libmumuso.so",
            "/system/bin/noxd",
            "/system/lib/libnoxd.so"
        )
        // Same existence test, applied to helper binaries and libraries of specific emulators.
        for (path in ldplayerFiles) {
            if (File(path).exists()) {
                return true
            }
        }

        // 4. Build.HARDWARE 异常值检测
        val hardware = Build.HARDWARE
        // Case-sensitive substring test, unlike the exact comparison above, so "goldfish" or
        // "ranchu" anywhere in Build.HARDWARE counts.
        if (hardware.contains("goldfish") || hardware.contains("ranchu")) {
            return true
        }

        // 5. ro.build.characteristics 检测
        try {
            // Substring match, so a comma-separated value such as "emulator,default" is a hit.
            val characteristics = getSystemProperty("ro.build.characteristics")
            if (characteristics.contains("emulator", ignoreCase = true)) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 6. 检测 VirtualBox 特征
        try {
            // ro.hardware is read again here with a substring test, which catches values
            // containing "vbox86"; the exact-match pairs above list only goldfish and ranchu for
            // this key.
            val vboxHardware = getSystemProperty("ro.hardware")
            if (vboxHardware.contains("vbox86", ignoreCase = true)) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 7. 通过 Build.MODEL 检测是否为模拟器
        if (Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MODEL.contains("Android SDK built for", ignoreCase = true)
        ) {
            return true
        }

        return false
    }

    /**
     * 开发者模式 & ADB 调试检测
     */
    fun checkDeveloperMode(context: Context): Boolean {
        // USB 调试
        try {
            // Each setting is read separately with a default of 0, so a setting that is absent
            // never counts; the first enabled one returns true.
            if (Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 模拟位置
        try {
            // Mock location is read from Settings.Secure, while the other flags come from
            // Settings.Global.
            if (Settings.Secure.getInt(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 调试应用设置
        try {
            val result = Settings.Global.getString(
                context.contentResolver,
                Settings.Global.DEBUG_APP
            )
            // Any non-empty debug-app package name counts, whichever app it names.
            if (!result.isNullOrEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 等待调试器开关
        try {
            if (Settings.Global.getInt(context.contentResolver, Settings.Global.WAIT_FOR_DEBUGGER, 0) == 1) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // adb 无线调试
        try {
            // Wireless debugging is looked up by its raw key name; checkDebugger reads the same
            // key.
            if (Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", 0) == 1) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * Xposed 框架检测
     * 检测 Xposed 相关文件路径，
     * 尝试加载 Xposed 类，
     * 检测 LSPosed 框架
     */
    fun checkXposed(): Boolean {
        // Xposed 安装文件路径
        val xposedPaths = arrayOf(
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so",
            "/system/xbin/xposed",
            "/data/data/de.robv.android.xposed.installer",
            "/data/data/org.lsposed.manager",
            "/data/user/0/org.lsposed.manager",
            "/data/adb/lspd",
            "/data/adb/modules/zygisk_lsposed",
            "/data/adb/modules/riru_lsposed",
            "/data/adb/riru/modules/riru_lsposed",
            "/data/misc/riru",
            "/data/misc/zygisk",
            "/data/local/tmp/xposed"
        )
        // The list mixes framework files with manager data directories and module directories; any
        // one that exists returns true.
        for (path in xposedPaths) {
            if (File(path).exists()) {
                return true
            }
        }

        // 尝试加载 Xposed 类
        try {
            // Only ClassNotFoundException is caught here. Any other exception or error raised
            // while loading leaves checkXposed instead of falling through to the next probe.
            Class.forName("de.robv.android.xposed.XposedBridge")
            return true
        } catch (_: ClassNotFoundException) {
            // 类不存在，正常
        }

        // 检测 LSPosed 框架
        try {
            Class.forName("org.lsposed.lspd.core.Main")
            return true
        } catch (_: ClassNotFoundException) {
            // 类不存在，正常
        }

        // 检测 Xposed 辅助类
        try {
            Class.forName("de.robv.android.xposed.XposedHelpers")
            return true
        } catch (_: ClassNotFoundException) {
            // 正常
        }

        // 检测 LSPosed 服务
        try {
            Class.forName("org.lsposed.lspd.service.ServiceProxy")
            return true
        } catch (_: ClassNotFoundException) {
            // 正常
        }

        // 线程堆栈检测（检测 hook 框架）
        try {
            // A freshly created exception records the current call chain. A frame whose class name
            // contains either package prefix means this call passed through that framework's code.
            val stackTrace = Exception("xposed_check").stackTrace
            for (element in stackTrace) {
                if (element.className.contains("de.robv.android.xposed") ||
                    element.className.contains("org.lsposed")
                ) {
                    return true
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * Frida 动态插桩检测
     * 检测 Frida 服务文件，
     * 检测 Frida server 端口（27042 / 27043），
     * 检测相关进程，
     * 通过 /proc/self/maps 读取内存映射，
     * 检测 TracerPid
     */
    fun checkFrida(): Boolean {
        // Frida server 文件
        val fridaPaths = arrayOf(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/frida",
            "/data/local/tmp/re.frida.server",
            "/data/local/tmp/frida-server-*",
            "/system/etc/frida-server",
            "/sbin/frida-server"
        )
        // Each entry is first tested as an exact path; an entry ending in * is then also treated
        // as a prefix pattern.
        for (path in fridaPaths) {
            if (File(path).exists()) {
                return true
            }
            // 检查通配符匹配
            if (path.endsWith("*")) {
                // For "/data/local/tmp/frida-server-*" this gives dir "/data/local/tmp" and prefix
                // "frida-server-", so a file there named, for example, "frida-server-arm64"
                // matches.
                val dir = File(path.substringBeforeLast("/"))
                val prefix = path.substringAfterLast("/").removeSuffix("*")
                if (dir.exists() && dir.isDirectory) {
                    // listFiles returns null when the directory cannot be read, and the safe call
                    // treats that as no entries. The return inside forEach is a non-local return
                    // that exits checkFrida itself.
                    dir.listFiles()?.forEach { file ->
                        if (file.name.startsWith(prefix)) {
                            return true
                        }
                    }
                }
            }
        }

        // 检测 Frida server 端口
        try {
            // connect throws if nothing is listening or the 200 ms timeout expires, and the catch
            // treats that as no hit. A completed connect returns true, and use closes the socket
            // on the way out.
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", 27042), 200)
                return true // 端口可达说明 Frida server 在运行
            }
        } catch (_: Exception) {
            // 端口不可达，正常
        }

        // 检测 Frida 默认其他端口
        try {
            // Same reachability test on the second port.
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", 27043), 200)
                return true
            }
        } catch (_: Exception) {
            // 正常
        }

        // 通过 ps 检测进程
        try {
            // Every line of ps output is lowercased and scanned; the first line that mentions
            // frida destroys the ps process and returns true.
            val process = Runtime.getRuntime().exec("ps -A")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // readLine has already returned non-null at this point, so the empty fallback
                // exists only to satisfy the nullable type.
                val lower = line?.lowercase() ?: ""
                if (lower.contains("frida") || lower.contains("re.frida") ||
                    lower.contains("frida-server")
                ) {
                    process.destroy()
                    return true
                }
            }
            process.waitFor()
            process.destroy()
        } catch (_: Exception) {
            // 忽略
        }

        // 通过 /proc/self/maps 检测 Frida 内存映射
        try {
            val mapsFile = File("/proc/self/maps")
            if (mapsFile.exists()) {
                // /proc/self/maps lists this process's memory mappings. The substring test
                // therefore looks for any mapped path that mentions one of these names; "gadget"
                // matches wherever it appears in a path.
                val content = mapsFile.readText()
                if (content.contains("frida") || content.contains("gadget") ||
                    content.contains("gum-js")
                ) {
                    return true
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        // TracerPid 检测
        try {
            val statusFile = File("/proc/self/status")
            val status = statusFile.readText()
            // The TracerPid line holds the pid of the process tracing this one, or "0" when there
            // is none. For example, "TracerPid:\t1234" trims to "1234", which is a hit.
            if (status.lines().any { it.startsWith("TracerPid:") }) {
                val tracerPid = status.lines().first { it.startsWith("TracerPid:") }
                    .substringAfter(":")
                    .trim()
                if (tracerPid != "0") {
                    return true // 有进程在追踪当前应用
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * Shizuku 检测
     */
    fun checkShizuku(context: Context): Boolean {
        // Shizuku 包名
        val shizukuPackages = arrayOf(
            "moe.shizuku.privileged.api",
            "moe.shizuku.manager",
            "rikka.shizuku",
            "moe.shizuku.demo"
        )
        // Known package names are checked first; each lookup goes through isPackageInstalled, so
        // only packages that getPackageInfo can see are found.
        for (pkg in shizukuPackages) {
            if (isPackageInstalled(context, pkg)) {
                Log.w(TAG, "Shizuku package found: $pkg")
                return true
            }
        }

        // 包名扫描：查找包含 shizuku 的应用
        try {
            // Scans every installed application for a package name containing "shizuku", ignoring
            // case, which also catches names not in the list above.
            val packages = context.packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA
            )
            for (pack in packages) {
                if (pack.packageName.contains("shizuku", ignoreCase = true)) {
                    Log.w(TAG, "Shizuku-related app: ${pack.packageName}")
                    return true
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        // Shizuku 常见文件路径
        val shizukuPaths = arrayOf(
            "/data/local/tmp/shizuku",
            "/data/local/tmp/start_shizuku",
            "/data/local/tmp/shizuku_starter",
            "/data/adb/shizuku",
            "/data/adb/modules/shizuku"
        )
        // Existence test for startup scripts and module directories.
        for (path in shizukuPaths) {
            if (File(path).exists()) {
                return true
            }
        }

        // 检测 Shizuku 进程
        try {
            // Same ps scan as in checkFrida, matching "shizuku" in any case; the ps process is
            // destroyed before the early return.
            val process = Runtime.getRuntime().exec("ps -A")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                if (line?.contains("shizuku", ignoreCase = true) == true) {
                    process.destroy()
                    return true
                }
            }
            process.waitFor()
            process.destroy()
        } catch (_: Exception) {
            // 忽略
        }

        // 检测 Shizuku Service（通过 Intent 查询 Service 存在性）
        try {
            // Asks the package manager for services in that one package that handle this action.
            // Any resolved service counts, and nothing is bound.
            val intent = Intent("moe.shizuku.api.BINDER_REQUEST")
            intent.setPackage("moe.shizuku.privileged.api")
            val services = context.packageManager.queryIntentServices(intent, 0)
            if (services.isNotEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * VPN 连接检测
     * 通过 ConnectivityManager 检测 VPN 传输通道，
     * 检测 tun/ppp 网络接口
     */
    fun checkVpn(context: Context): Boolean {
        // 通过 ConnectivityManager 检测 VPN
        try {
            // All ConnectivityManager probes share one try. An exception in any of them skips the
            // rest of this block, but the interface scan below still runs.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // 检查当前活动网络
            val activeNetwork = cm.activeNetwork
            // With no active network the capabilities come back null, and the null check treats
            // that as no VPN.
            val capabilities = cm.getNetworkCapabilities(activeNetwork)
            if (capabilities != null &&
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
            ) {
                return true
            }

            // 遍历所有网络检查 VPN
            val allNetworks = cm.allNetworks
            // Checks every known network, so a VPN that is not the default network still counts.
            for (network in allNetworks) {
                val netCap = cm.getNetworkCapabilities(network)
                if (netCap != null &&
                    netCap.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    return true
                }
            }

            // 通过 NetworkInfo 遍历（兼容旧版本）
            @Suppress("DEPRECATION")
            val activeNetworkInfo = cm.activeNetworkInfo
            // The deprecated NetworkInfo path repeats the test using the legacy network type.
            if (activeNetworkInfo != null &&
                activeNetworkInfo.type == ConnectivityManager.TYPE_VPN
            ) {
                return true
            }

            // 通过 allNetworkInfo 遍历 (兼容)
            @Suppress("DEPRECATION")
            for (info in cm.allNetworkInfo) {
                // Only a connected VPN counts here, whereas the capability checks above do not
                // look at connection state.
                if (info != null &&
                    info.type == ConnectivityManager.TYPE_VPN &&
                    info.isConnected
                ) {
                    return true
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 通过 NetworkInterface 检测 VPN 接口
        try {
            // Works without ConnectivityManager: interface names are lowercased and matched by
            // prefix, so "tun0" or "ppp0" is a hit while "wlan0" is not.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                val name = ni.name.lowercase()
                // tun0 / ppp0 等 VPN 虚拟网卡
                if (name.startsWith("tun") || name.startsWith("ppp")) {
                    return true
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * 代理检测
     * 检测 HTTP 代理设置，
     * 检测代理组件应用，
     * 检测系统代理配置
     */
    fun checkProxy(context: Context): Boolean {
        // HTTP 代理设置
        try {
            // A non-empty global http_proxy value means a manual proxy is configured.
            val proxyHost = Settings.Global.getString(
                context.contentResolver,
                "http_proxy"
            )
            if (!proxyHost.isNullOrEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 通过系统属性检测代理
        try {
            // http.proxyHost is a property of the runtime, which sets it from the proxy settings;
            // unset gives "".
            val proxy = System.getProperty("http.proxyHost") ?: ""
            if (proxy.isNotEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // Android 系统代理设置
        try {
            // A configured PAC URL also counts as a proxy.
            val pac = Settings.Global.getString(
                context.contentResolver,
                "global_http_proxy_pac"
            )
            if (!pac.isNullOrEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 检测代理应用
        val proxyPackages = arrayOf(
            "com.proxyman.android",
            "tech.httptoolkit.android",
            "com.charlesproxy",
            "com.fiddler.everywhere",
            "com.burpsuite",
            "com.zaproxy"
        )
        // Installation alone counts, whether or not the app is running.
        for (pack in proxyPackages) {
            if (isPackageInstalled(context, pack)) {
                return true
            }
        }

        // 通过 Proxy 类检测
        try {
            @Suppress("DEPRECATION")
            val defaultPort = Proxy.getDefaultPort()
            @Suppress("DEPRECATION")
            val defaultHost = Proxy.getDefaultHost()
            // A hit needs both a non-zero port and a non-empty host.
            if (defaultPort != 0 && !defaultHost.isNullOrEmpty()) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * 抓包检测
     * 检测抓包应用，
     * 检测 root 证书安装（用户证书），
     * 通过 keychain 检测证书注入，
     * 检测抓包工具进程
     */
    fun checkPacketCapture(context: Context): Boolean {
        // 常见抓包应用
        val captureApps = arrayOf(
            "com.guoshi.httpcanary",
            "com.guoshi.httpcanary.pro",
            "com.falabo.capture",
            "app.greyshirts.sslcapture",
            "com.mitmproxy.mitmproxy",
            "com.nannan.sniff",
            "com.exa.jpcap",
            "com.wireshark.android",
            "com.lw.protoproxy",
            "com.minhui.networkcapture",
            "com.minhui.networkcapture.pro",
            "com.dumpstate.android.logcat",
            "com.tsingxu.dumpstate"
        )
        // Installation of any listed capture app returns true before the certificate checks run.
        for (pkg in captureApps) {
            if (isPackageInstalled(context, pkg)) {
                return true
            }
        }

        // 检测用户安装的根证书目录
        try {
            // User-added CA certificates for user 0 are kept as files in this directory. One file
            // is enough, and an unreadable directory (null from listFiles) counts as empty.
            val userCaDir = File("/data/misc/user/0/cacerts-added")
            if (userCaDir.exists() && userCaDir.isDirectory) {
                val certFiles = userCaDir.listFiles()
                if (certFiles != null && certFiles.isNotEmpty()) {
                    return true
                }
            }
            // keychain 用户证书检测
            val keychainDir = File("/data/misc/keychain")
            if (keychainDir.exists()) {
                // Any keychain entry whose name contains "user", in any case, counts; a null
                // listing falls back to false.
                val hasUserCert = keychainDir.listFiles()?.any {
                    it.name.contains("user", ignoreCase = true)
                } ?: false
                if (hasUserCert) return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 遍历网络接口中的虚拟网卡（结果不参与判定）
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                if (ni.isVirtual &&
                    (ni.name.contains("eth") || ni.name.contains("veth"))
                ) {
                    // 虚拟网卡可能被抓包应用使用
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 检测 tcpdump / tcpflow 等抓包工具
        try {
            // Same ps scan pattern as above, matching capture tools by lowercase substring.
            val process = Runtime.getRuntime().exec("ps -A")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val lower = line?.lowercase() ?: ""
                if (lower.contains("tcpdump") || lower.contains("wireshark") ||
                    lower.contains("tshark") || lower.contains("tcpflow") ||
                    lower.contains("ngrep")
                ) {
                    process.destroy()
                    return true
                }
            }
            process.waitFor()
            process.destroy()
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * 调试器检测
     * 检测 ADB 调试状态，
     * 检测无线调试，
     * 检测 TracerPid（进程追踪），
     * 检测可调试应用
     */
    fun checkDebugger(context: Context): Boolean {
        // ADB 调试开关
        val adbEnabled = try {
            // adbEnabled is stored rather than returned; it only affects the final combined test.
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.ADB_ENABLED,
                0
            ) == 1
        } catch (_: Exception) {
            false
        }

        // 检测可调试应用
        val isDebuggable = context.applicationInfo.flags and
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

        // adb over TCP 检测
        val adbWifiEnabled = try {
            Settings.Global.getInt(
                context.contentResolver,
                "adb_wifi_enabled",
                0
            ) == 1
        } catch (_: Exception) {
            false
        }
        // Wireless debugging on its own is enough, and it returns before the tracer and JDWP
        // probes run.
        if (adbWifiEnabled) return true

        // TracerPid 检测（通过 /proc/self/status）
        try {
            val statusFile = File("/proc/self/status")
            val status = statusFile.readText()
            // firstOrNull leaves tracerPidLine null when the line is missing, which skips the test
            // instead of throwing.
            val tracerPidLine = status.lines().firstOrNull {
                it.startsWith("TracerPid:")
            }
            if (tracerPidLine != null) {
                val tracerPid = tracerPidLine.substringAfter(":").trim()
                if (tracerPid != "0") {
                    // 有调试器附加
                    return true
                }
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 通过 Debug 类检测
        if (Debug.isDebuggerConnected()) {
            return true
        }

        // 通过 JDWP 检测
        try {
            // Runs ls on /proc/self/fd and returns true if any output line contains "jdwp".
            val process = Runtime.getRuntime().exec("ls /proc/self/fd")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                if (line?.contains("jdwp") == true) {
                    process.destroy()
                    return true
                }
            }
            process.waitFor()
            process.destroy()
        } catch (_: Exception) {
            // 忽略
        }

        // ADB 调试开启且应用可调试
        if (adbEnabled && (isDebuggable || adbWifiEnabled)) {
            // This is reached only when ADB is enabled and the app is flagged debuggable; ADB on a
            // non-debuggable build falls through to false.
            return true
        }

        return false
    }

    /**
     * 应用修改器检测
     * 检测 LuckyPatcher 等修改器应用，并校验自身签名
     */
    fun checkAppModifier(context: Context): Boolean {
        // LuckyPatcher 等修改器
        val modifierApps = arrayOf(
            "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher",
            "com.forpda.lp",
            "com.appcloner",
            "com.miyowa.np",
            "com.spectrol.root",
            "com.jasi2169.patch",
            "com.android.vending.billing.InAppBillingService.COIN",
            "io.virtualapp",
            "io.virtualapp.hotfix"
        )
        // Any installed cloning, patching or virtual-environment package from the list returns
        // true.
        for (pkg in modifierApps) {
            if (isPackageInstalled(context, pkg)) {
                return true
            }
        }

        // 签名校验 — 检测应用签名被篡改
        try {
            val pm = context.packageManager
            // GET_SIGNING_CERTIFICATES and signingInfo are the signing-info API from API level 28
            // on; apkContentsSigners holds the APK's current signer certificates.
            val info = pm.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            // Only presence is tested: a null signingInfo or an empty signer array returns true,
            // while any exception during the lookup counts as no hit.
            val signatures = info?.signingInfo?.apkContentsSigners
            if (signatures == null || signatures.isEmpty()) {
                // 签名缺失可能被重打包修改
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    /**
     * 多开检测
     * 通过 UID、数据目录与包名特征识别多开环境
     */
    fun checkMultiInstance(context: Context): Boolean {
        // 检测多用户/多开（通过 UID 判断）
        try {
            // Integer division pulls the user id out of the uid. For example, uid 10123 gives 0
            // and passes, while uid 1010123 gives 10 (a secondary user or profile) and returns
            // true.
            val userId = android.os.Process.myUid() / 100000 // 每个用户 UID 范围为 100000
            if (userId != 0) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 通过数据目录检测多开标记
        try {
            // A null dataDir becomes "", which matches none of the words below.
            val dataDir = context.applicationInfo.dataDir ?: ""
            // 多开通常会在特殊目录下创建数据目录
            if (dataDir.contains("virtual", ignoreCase = true) ||
                dataDir.contains("parallel", ignoreCase = true) ||
                dataDir.contains("clone", ignoreCase = true) ||
                dataDir.contains("dual", ignoreCase = true)
            ) {
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        // 检测包名特征
        try {
            // Case-sensitive checks on the app's own package name; for example, a name containing
            // ".clone.app" matches ".clone".
            val pkg = context.packageName
            if (pkg.contains("virtual") || pkg.contains(".clone") ||
                pkg.contains("multiapp")
            ) {
                // 当前应用本身可能是克隆版
                return true
            }
        } catch (_: Exception) {
            // 忽略
        }

        return false
    }

    // 工具方法

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // getPackageInfo throws NameNotFoundException for a package this app cannot see; that
        // exception and any other both mean not installed.
        return try {
            val pm = context.packageManager
            pm.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads a system property by reflection on android.os.SystemProperties.get(String), invoking
     * the static method with a null receiver.
     */
    private fun getSystemProperty(key: String): String {
        return try {
            @Suppress("PrivateApi")
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getMethod = systemProperties.getMethod("get", String::class.java)
            // A null or non-String result and any reflection failure all become "", so callers
            // cannot tell a missing property from an empty one.
            getMethod.invoke(null, key) as? String ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
