/*
 * A Binder stub that turns numbered transactions into calls on a download service binder: starting
 * or stopping a task, setting the download config, looking up a task by url and app or by id, and
 * cancelling or removing by url. Nullable parcelables travel behind an int flag, where nonzero
 * means an object follows and 0 means null, both in requests and in replies. Each handler checks
 * the interface descriptor first, runs its action, and then writes the no-exception header before
 * any result. The handlers cast this to SYDownloadService.DownloadBinder, so the concrete stub
 * must be that type or a ClassCastException is thrown.
 */
package com.sy.adsdk

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import com.sy.adsdk.core.download.SYDownloadProcessor
import com.sy.adsdk.core.download.SYDownloadService
import com.sy.adsdk.core.download.SYDownloadTask
import com.sy.adsdk.pkg.DownloadConfig

interface ISYDownloadProxy : IInterface {

    abstract class Stub : Binder(), ISYDownloadProxy {
        init {
            // Registering the descriptor lets queryLocalInterface return this object directly to
            // callers in the same process.
            attachInterface(this, "com.sy.adsdk.ISYDownloadProxy")
        }

        @Throws(RemoteException::class)
        public override fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
            when (code) {
                1 -> {
                    // enforceInterface throws SecurityException when the parcel's descriptor
                    // header does not match, so mismatched callers never reach the action.
                    data.enforceInterface("com.sy.adsdk.ISYDownloadProxy")
                    // A flag of 0 passes null to start; any nonzero flag means a task parcel
                    // follows and is read with the task's CREATOR.
                    val task: SYDownloadTask? = if (0 != data.readInt()) {
                        SYDownloadTask.CREATOR.createFromParcel(data)
                    } else {
                        null
                    }
                    (this as SYDownloadService.DownloadBinder).start(task)
                    reply.writeNoException()
                    return true
                }
                2 -> {
                    data.enforceInterface("com.sy.adsdk.ISYDownloadProxy")
                    val config: DownloadConfig? = if (0 != data.readInt()) {
                        DownloadConfig.CREATOR.createFromParcel(data)
                    } else {
                        null
                    }
                    // A null config leaves the processor's existing config untouched rather than
                    // clearing it.
                    if (config != null) {
                        SYDownloadProcessor.instance.get().config = config
                    }
                    reply.writeNoException()
                    return true
                }
                3 -> {
                    data.enforceInterface("com.sy.adsdk.ISYDownloadProxy")
                    // The strings must be read in the caller's write order: url first, then app
                    // name.
                    val url: String? = data.readString()
                    val downloadApp: String? = data.readString()
                    val task: SYDownloadTask? = (this as SYDownloadService.DownloadBinder).getTask(url, downloadApp)
                    reply.writeNoException()
                    // The reply mirrors the request convention: 1 followed by the task parcel, or
                    // a lone 0 when no task matched.
                    if (task != null) {
                        reply.writeInt(1)
                        // PARCELABLE_WRITE_RETURN_VALUE marks the task as a return value for its
                        // writeToParcel.
                        task.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                    } else {
                        reply.writeInt(0)
                    }
                    return true
                }
                4 -> {
                    data.enforceInterface("com.sy.adsdk.ISYDownloadProxy")
                    val taskId: String? = data.readString()
                    val task: SYDownloadTask? = (this as SYDownloadService.DownloadBinder).getTaskById(taskId)
                    reply.writeNoException()
                    if (task != null) {
                        reply.writeInt(1)
                        task.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                    } else {
                        reply.writeInt(0)
                    }
                    return true
                }
                5 -> {
                    data.enforceInterface("com.sy.adsdk.ISYDownloadProxy")
                    val url: String? = data.readString()
                    (this as SYDownloadService.DownloadBinder).cancel(url)
                    reply.writeNoException()
                    return true
                }
                6 -> {
                    data.enforceInterface("com.sy.adsdk.ISYDownloadProxy")
                    val url: String? = data.readString()
                    (this as SYDownloadService.DownloadBinder).remove(url)
                    reply.writeNoException()
                    return true
                }
                7 -> {
                    data.enforceInterface("com.sy.adsdk.ISYDownloadProxy")
                    val task: SYDownloadTask? = if (0 != data.readInt()) {
                        SYDownloadTask.CREATOR.createFromParcel(data)
                    } else {
                        null
                    }
                    (this as SYDownloadService.DownloadBinder).stop(task)
                    reply.writeNoException()
                    return true
                }
                // This code is answered with the bare descriptor and no enforceInterface, which is
                // how Binder's interface-query transaction works.
                1598968902 -> {
                    reply.writeString("com.sy.adsdk.ISYDownloadProxy")
                    return true
                }
            }
            // Unrecognised codes go to Binder's default handling, which returns false for codes it
            // does not know.
            return super.onTransact(code, data, reply, flags)
        }

        override fun asBinder(): IBinder {
            return this
        }

        /**
         * Wraps a remote IBinder and hands it back from asBinder.
         */
        class Proxy2(@JvmField var remote: IBinder) : ISYDownloadProxy {

            public override fun asBinder(): IBinder {
                return remote
            }
        }

        companion object {

            const val DEFAULT_CODE: Int = 0
        }
    }
}
