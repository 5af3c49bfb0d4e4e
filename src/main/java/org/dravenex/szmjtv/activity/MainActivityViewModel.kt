/*
 * Downloads the program data in a coroutine tied to the ViewModel and reports the outcome through
 * resultLiveData and a toast. getSzzdData keeps the Job so cancelSzzdData can cancel it.
 * resultLiveData stays null until a result is posted.
 */
package org.dravenex.szmjtv.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.resources.SzzdHolder
import util.showToast
import util.AppLogger
import app.utils.NetworkManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.dravenex.szmjtv.MyApp

class MainActivityViewModel : ViewModel() {
    private var job: Job? = null

    fun cancelSzzdData() {
        job?.cancel()
    }

    val resultLiveData = MutableLiveData<Boolean?>(null)

    fun getSzzdData() {
        job = viewModelScope.launch {
            val result = NetworkManager.downloadSzzdData()

            AppLogger.log(
                "MAVM-getSzzdData-launch's result[isActive, downloadOk, isSzzdDataValid] = ${
                    isActive} ${result} ${SzzdHolder.isSzzdDataValid()}",
            )

            // A cancelled run posts nothing; true needs both a successful download and data the
            // holder accepts.
            if (isActive) {
                val ok = result.first && SzzdHolder.isSzzdDataValid()
                resultLiveData.postValue(ok)
            }

            // Shown even when the job is no longer active, with result.second as the detail on
            // failure.
            MyApp.appContext.showToast("加载节目结果：${
                if (result.first)
                    "成功"
                else
                    "失败\n详细信息：${result.second}"
            }")
        }
    }

    class Factory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainActivityViewModel() as T
    }
}
