/*
 * Runs the guest door-open flow: it stores the environment's base URL, fetches the guest's keys
 * over Retrofit and caches that response, then maps a chosen room title to a lock MAC for a BLE
 * scan. BleHandler reports back through the BleListener overrides: onNonce requests a test key and
 * writes it to the device, onFeedback becomes openDoorSuccess or openDoorFailure, and
 * onBatteryUpdate posts the battery level. Calls must run as OKInit, fetchKeys, then scanDevices,
 * since each step reads values an earlier one stored. Every outcome goes to the one registered
 * OKMobileKeyCallBack, and none is delivered while it is null.
 */
package com.miviza.okmobilekeysdk.ok_manager

import android.app.Application
import android.bluetooth.BluetoothProfile
import android.util.Log

import com.google.gson.Gson
import com.miviza.okmobilekeysdk.callbackmodule.OKMobileKeyCallBack
import com.miviza.okmobilekeysdk.data.Api.WebService
import com.miviza.okmobilekeysdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okmobilekeysdk.helper.BleHandler
import com.miviza.okmobilekeysdk.helper.BluetoothResult
import com.miviza.okmobilekeysdk.utility.Utilities
import com.miviza.v2programmer.model.battery.BatteryRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.publickey.BatteryResponse
import com.miviza.v2programmer.sampledata.modules.BleListener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the state of one door-open attempt: the room's MAC and module id chosen in scanDevices are
 * reused by the later BLE callbacks.
 */
class OKMobileKeyManager(application: Application) : BleListener {
    private var mOKMobileKeyCallBack: OKMobileKeyCallBack? = null
    /**
     * Room titles from the last fetchKeys response; the same list object is handed to
     * fetchKeySuccess and is cleared and refilled on the next response.
     */
    private var mRoomList: ArrayList<String?>? = null
    private val mApplication = application
    private var mSelectedRoomMac:String? = null
    /**
     * Set by getMacFromLocal and sent as the module id in the test-key and battery requests; it
     * keeps its previous value when a lookup matches no room.
     */
    private var mSelectedModuleId:Int?=null

    /**
     * Replaces any earlier callback; register before OKInit, because OKInit reports
     * initializationSuccess at once.
     */
    fun registerOKMobileKeyModuleCallback(okMobileKeyCallBack: OKMobileKeyCallBack) {
        mOKMobileKeyCallBack = okMobileKeyCallBack
    }

    /**
     * The MAC comes from the cached fetch-key response, so fetchKeys must have succeeded first;
     * passing this manager to BleHandler routes the scan's events to the overrides below.
     */
    fun scanDevices(roomTitle: String?) {
        // Drop an existing connection before scanning for the selected room
        if(BleHandler.getInstance(mApplication).connectedPeripheral!=null && BleHandler.getInstance(mApplication).connectedPeripheral.peripheral.state==BluetoothProfile.STATE_CONNECTED){
            BleHandler.getInstance(mApplication).disconnectDevice()
        }
        mSelectedRoomMac = getMacFromLocal(roomTitle)
        BleHandler.getInstance(mApplication,this)?.scan(mSelectedRoomMac)
    }

    // Looks up the MAC of the room in the cached fetch-key response and remembers its module id
    private fun getMacFromLocal(roomTitle: String?) :String?{
        var fetchResponseString =
            Utilities.getValue("fetch_key_response", "", mApplication)
        // Starts as an empty string, so a missing cache or an unmatched title returns an empty
        // string rather than null.
        var mac: String? = ""
        if (!fetchResponseString.isNullOrEmpty()){
            val fetchKeyResponse = Gson().fromJson(fetchResponseString,FetchKeyResponse::class.java)
            fetchKeyResponse?.let { fetchKeyResponse ->
                fetchKeyResponse.data?.let { data ->
                    val module = data.module
                    // The main module is checked first, and additional modules are searched only
                    // when its room differs; equals on a null room with a null title is true, so a
                    // null title matches a module whose room is null.
                    if (module?.room.equals(roomTitle)){
                        mac = module?.mac
                        mSelectedModuleId = module?.id
                    }else{
                        data.additionalModules?.let {additionalModules->
                            if (additionalModules.size>0){
                                // The loop does not stop at a match, so when several additional
                                // modules share the title the last one's MAC and id win: rooms [A,
                                // B, B] with title B select index 2.
                                for (index in 0 until additionalModules.size){
                                    val item = additionalModules[index]
                                    if (item?.room.equals(roomTitle)){
                                        mac = item?.mac
                                        mSelectedModuleId = item?.id
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return mac
    }

    /**
     * isForLive picks the live or dev base URL saved under base_url; initializationSuccess is
     * reported right away without any network call.
     */
    fun OKInit(isForLive: Boolean) {
        if (isForLive)
            Utilities.saveValue("base_url", "https://live.sdk-vendor.example/api/sdk/guest/v2/" ,mApplication)
        else
            Utilities.saveValue("base_url","https://dev.sdk-vendor.example/api/sdk/guest/v2/",mApplication)
        mOKMobileKeyCallBack?.let {
            it.initializationSuccess()
        }
    }

    /**
     * The token is saved under auth_token first, so getTestKey and addBatteryLevel can send it
     * later without taking a token argument.
     */
    fun fetchKeys(okModuleToken: String) {
        Utilities.saveValue("auth_token", okModuleToken, mApplication)
        Utilities.getRetrofit(mApplication).create(WebService::class.java).fetchKeys(okModuleToken)
            .enqueue(object : Callback<FetchKeyResponse> {
                override fun onResponse(
                    call: Call<FetchKeyResponse>,
                    response: Response<FetchKeyResponse>?
                ) {
                    // Because the list is reused, a room list handed to an earlier fetchKeySuccess
                    // changes too.
                    if (mRoomList == null) {
                        mRoomList = arrayListOf()
                    } else {
                        mRoomList?.clear()
                    }

                    // Retrofit gives a body only for successful responses, so at most one of this
                    // branch and the error branch below reports; a successful response with a null
                    // body reports nothing.
                    response?.let { response ->
                        val fetchKeyResponse = response?.body()
                        fetchKeyResponse?.let { fetchKeyResponse ->
                            fetchKeyResponse.data?.let { data ->
                                data.module?.let { module ->
                                    module?.room?.let { room ->
                                        mRoomList?.add(room)
                                    }
                                }
                                // The property id is stored under property_id as an Int converted
                                // with toInt.
                                data.module?.let { moduledata ->
                                    moduledata?.propertyId?.let { propertId ->
                                        Utilities.saveValue("property_id",propertId.toInt(),mApplication)
                                    }
                                }
                                data.additionalModules?.let { additionalModules ->
                                    if (additionalModules.size > 0) {
                                        // Null entries and entries without a room are skipped, so
                                        // the room list can be shorter than additionalModules plus
                                        // one.
                                        for (index in 0..(additionalModules.size - 1)) {
                                            additionalModules[index]?.let { it ->
                                                it?.room?.let { room ->
                                                    mRoomList?.add(room)
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                            // The whole response is cached as JSON under fetch_key_response, which
                            // getMacFromLocal parses back to resolve a room to its MAC.
                            val gson = Gson()
                            Utilities.saveValue("fetch_key_response",gson.toJson(fetchKeyResponse),mApplication)
                            mOKMobileKeyCallBack?.let {
                                it.fetchKeySuccess(mRoomList)
                            }
                        }
                    }
                    // Status 500 gets a fixed message; any other error code gets the message
                    // Utilities.handleApiError builds from the error body.
                    if (response != null && response?.errorBody() != null) {
                        if (response.code() == 500) {
                            mOKMobileKeyCallBack?.let {
                                it.fetchKeyFailure("Internel server error")
                            }
                        } else {
                            val msg = Utilities.handleApiError(response.errorBody(), mApplication)
                            mOKMobileKeyCallBack?.let {
                                it.fetchKeyFailure(msg)
                            }
                        }
                    }
                }

                // Transport failures, such as no connectivity, report the same fixed message as a
                // 500.
                override fun onFailure(call: Call<FetchKeyResponse>, t: Throwable?) {
                    if (t != null) {
                        Log.e("verify code failure::", "${t.message ?: ""}" + "")
                        mOKMobileKeyCallBack?.let {
                            it.fetchKeyFailure("Internel server error")
                        }
                    }
                }
            })
    }

    /**
     * On success the returned key is written to the device. On an HTTP or transport error the
     * caller is told openDoorFailure and the device is disconnected.
     */
    fun getTestKey(request: TestModuleRequest,listener: BleListener?) {
        // Uses the token saved by fetchKeys, or an empty string if fetchKeys has never run.
        val authToken = Utilities.getValue("auth_token","",mApplication)
        Utilities.getRetrofit(mApplication).create(WebService::class.java)
            .getTestKey(authToken,request)
            .enqueue(object : Callback<TestModuleResponse> {
                override fun onResponse(
                    call: Call<TestModuleResponse>,
                    response: Response<TestModuleResponse>?
                ) {

                    response?.let { response ->
                        val testModuleResponse = response?.body()
                        testModuleResponse?.let { testModuleResponse ->
                            testModuleResponse.data.let {
                                var key = it?.key
                                // The key goes through BleHandler bound to the given listener, so
                                // later device events reach that listener.
                                key?.let { BleHandler.getInstance(mApplication,listener)?.sendPayload(it) }
                            }

                        }
                    }
                    if (response != null && response?.errorBody() != null) {
                        if (response.code() == 500) {
                            mOKMobileKeyCallBack?.let {
                                it.openDoorFailure("Internel server error")
                            }
                            BleHandler.getInstance(mApplication,listener)?.disconnectDevice()
                        } else {
                            val msg = Utilities.handleApiError(response.errorBody(), mApplication)
                            mOKMobileKeyCallBack?.let {
                                it.openDoorFailure(msg)
                            }
                            BleHandler.getInstance(mApplication,listener)?.disconnectDevice()
                        }
                    }
                }

                override fun onFailure(call: Call<TestModuleResponse>, t: Throwable?) {
                    if (t != null) {
                        Log.e("verify code failure::", "${t.message ?: ""}" + "")
                        mOKMobileKeyCallBack?.let {
                            it.openDoorFailure("Internel server error")
                        }
                        BleHandler.getInstance(mApplication,listener)?.disconnectDevice()
                    }
                }
            })
    }

    /**
     * Success responses are not read; error responses and transport failures are reported through
     * fetchKeyFailure with a fixed message.
     */
    fun addBatteryLevel(request: BatteryRequest) {
        val authToken = Utilities.getValue("auth_token", "", mApplication)
        Utilities.getRetrofit(mApplication).create(WebService::class.java)
            .addBatteryLevel(authToken, request)
            .enqueue(object : Callback<BatteryResponse> {
                override fun onResponse(
                    call: Call<BatteryResponse>,
                    response: Response<BatteryResponse>?
                ) {

                    if (response != null && response?.errorBody() != null) {
                        if (response.code() == 500) {
                            mOKMobileKeyCallBack?.let {
                                it.fetchKeyFailure("Internel server error")
                            }
                        } else {
                            Utilities.handleApiError(response.errorBody(), mApplication)
                            mOKMobileKeyCallBack?.let {
                                it.fetchKeyFailure("Internel server error")
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<BatteryResponse>, t: Throwable?) {
                    if (t != null) {
                        Log.e("verify code failure::", "${t.message ?: ""}" + "")
                        mOKMobileKeyCallBack?.let {
                            it.fetchKeyFailure("Internel server error")
                        }
                    }
                }
            })
    }

    /**
     * A scan that ends without a connected peripheral counts as a failed door open; scanResult is
     * sent in either case.
     */
    override fun onScanStopped() {
        mOKMobileKeyCallBack?.scanResult("Scan Stop")
        if(BleHandler.getInstance(mApplication).connectedPeripheral==null){
            mOKMobileKeyCallBack?.openDoorFailure("open door failure")
        }
    }

    /**
     * Called by BleHandler; hitTestApi then reads the signature and nonce from the connected
     * peripheral.
     */
    override fun onNonce() {
        hitTestApi()
    }

    private fun hitTestApi(){
        // Needs a connected peripheral, and mSelectedModuleId comes from the preceding scanDevices
        // lookup; passing this as the listener keeps later BLE events routed here.
        var testRequest = TestModuleRequest(mSelectedModuleId,BleHandler.getInstance(mApplication)!!.connectedPeripheral.signature,BleHandler.getInstance(mApplication)!!.connectedPeripheral.nonce)
        getTestKey(testRequest,this)
    }

    /**
     * Maps the device result onto the two door callbacks with fixed messages.
     */
    override fun onFeedback(result: BluetoothResult) {
        if(result.isSuccessful){
            mOKMobileKeyCallBack?.openDoorSuccess("open door success")
        }else{
            mOKMobileKeyCallBack?.openDoorFailure("open door failure")
        }
    }

    override fun onBatteryUpdate(batteryLevel: Double) {
        // The level is divided by 10 before sending: 85.0 from the device is posted as 8.5.
        addBatteryLevel(BatteryRequest(mSelectedModuleId,batteryLevel/10))
    }

    companion object {
        @Volatile
        private var instance: OKMobileKeyManager? = null
        /**
         * Creates the shared manager from application on first use, and later calls ignore the
         * argument; if none exists yet and application is null, the cast to OKMobileKeyManager
         * throws.
         */
        fun getInstance(application: Application?): OKMobileKeyManager {
            instance ?: run {
                instance = application?.let { OKMobileKeyManager(it) }
            }
            return instance as OKMobileKeyManager
        }

    }


}
