package com.pridenex

import android.app.job.JobParameters
import android.app.job.JobService

import app.audio.AudioSupport

/**
 * Job that runs the Telegram check on a background thread.
 */
class TelegramCheckService : JobService() {

  // Returning true keeps the job alive while the check runs on its own thread.
  override fun onStartJob(params: JobParameters): Boolean {
    Thread({ AudioSupport.runTelegramCheck(applicationContext, this, params) }, "pridenex-telegram-check").start()
    return true
  }

  /**
   * Returning false means the job is not rescheduled when the system stops it early.
   */
  override fun onStopJob(params: JobParameters): Boolean = false

  companion object {
    @JvmField val jobId = 0
  }
}
