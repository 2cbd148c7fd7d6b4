/*
 * Represents each stage of an app update as a closed set of states: idle, checking, up to date,
 * downloading, ready to install, permission required or error.
 */
package com.example.calorielens.update

sealed interface AppUpdateState {
  data object Idle : AppUpdateState
  data object Checking : AppUpdateState
  data class UpToDate(val versionName: String) : AppUpdateState
  data class Downloading(val percent: Int) : AppUpdateState
  data class ReadyToInstall(val versionName: String) : AppUpdateState
  /**
   * Carries the version that is waiting on a permission before it can install.
   */
  data class PermissionRequired(val versionName: String) : AppUpdateState
  data class Error(val message: String) : AppUpdateState
}
