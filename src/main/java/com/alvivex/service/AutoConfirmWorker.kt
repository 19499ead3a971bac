/*
 * Runs a background job, scheduled one minute after it is enqueued, that confirms the Subaru
 * parking record through the repository and then clears the Subaru notification.
 */
package com.alvivex.service

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.model.VehicleType
import com.alvivex.notification.ParkingNotificationManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class AutoConfirmWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        fun enqueueAutoConfirm(context: Context) {
            // Each call builds a new one-time request, so calling this twice queues two separate
            // confirmations.
            val workRequest = OneTimeWorkRequest.Builder(AutoConfirmWorker::class.java)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }

    override fun doWork(): Result {
        val db = AppDatabase.getDatabase(context)
        val repository = ParkingRepository(db.parkingDao())
        
        // doWork must return its Result synchronously, so runBlocking waits here for the
        // repository call to finish before the notification is cancelled.
        runBlocking {
            repository.confirmRecord(VehicleType.SUBARU)
        }
        
        ParkingNotificationManager.cancelSubaruNotification(context)
        return Result.success()
    }
}
