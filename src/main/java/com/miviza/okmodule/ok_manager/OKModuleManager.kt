/*
 * Runs a Bluetooth door-opening flow for rooms listed by a remote key service. OKInit stores the
 * API base URL and creates the Bluetooth handler. fetchKeys saves the auth token and the key
 * response as JSON. scanDevices reads that saved response to turn a room title into a room id and
 * a hex device identifier. The handler's callbacks drive the rest: a found device is cached and
 * connected, a connection triggers a key request for the selected room, the key is sent to the
 * device as a payload, and outcomes reach the registered OKModuleCallBack.
 */
package com.miviza.okmodule.ok_manager

import android.app.Application
import android.util.Log

import com.google.gson.Gson
import com.miviza.okmobilekeysdk.utility.Utilities
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral
import com.miviza.okmodule.callback.ConnectionCallBack
import com.miviza.okmodule.callback.OKModuleCallBack
import com.miviza.okmodule.data.Api.WebService
import com.miviza.okmodule.data.model.GuestAdditionModule.AdditionalModuleResponse
import com.miviza.okmodule.data.model.GuestMobileKeys.GuestMobileKeysResponse
import com.miviza.okmodule.helper.BluetoothHandler

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the Bluetooth handler's events through ConnectionCallBack, because OKInit passes this
 * instance to BluetoothHandler.getInstance.
 */
class OKModuleManager(private val mApplication: Application) : ConnectionCallBack {

    private var blutoothhandler: BluetoothHandler? = null
    private var mSelectedPeriferal: BluetoothPeripheral? = null
    private var mRoomList: ArrayList<String>? = null
    /**
     * Room id set by the latest scanDevices call. onConnected requests the key for this id, and it
     * is 0 when no saved room matches.
     */
    private var mSelectedRoomId: Int? = 0
    private var mOKModuleCallBack: OKModuleCallBack? = null
    /**
     * Devices already found, keyed by peripheral name. scanDevices looks up its hex identifier
     * here, so a device is reused without rescanning only when its name equals that identifier.
     */
    private val knownPeripherals = HashMap<String, BluetoothPeripheral>()

    companion object {
        @Volatile private var instance: OKModuleManager? = null

        fun getInstance(application: Application?): OKModuleManager {
            // Creates the instance only on a call with a non-null application while none exists.
            // Later calls return the same object and ignore their argument.
            if (instance == null) {
                instance = application?.let { OKModuleManager(it) }
            }
            return instance as OKModuleManager
        }
    }

    /**
     * This method is used to register implemented callback
     */
    fun registerOKModuleCallback(okModuleCallBack: OKModuleCallBack) {
        // Register before OKInit, since OKInit reports initializationSuccess only to a callback
        // that is already set.
        this.mOKModuleCallBack = okModuleCallBack
    }

    /**
     * This method is used to initiate scanning using room title
     */
    fun scanDevices(roomTitle: String?) {
        Log.e("roomTitle", roomTitle.toString())
        // Overwrites the room used later by onConnected, so the key request follows the most
        // recent scan.
        mSelectedRoomId = getIdFromLocal(roomTitle)
        Log.e("roomId", mSelectedRoomId.toString())
        val identifier = mSelectedRoomId?.let { getIDinHexa(it) }

        // A device cached by onDeviceFound is connected straight away. Otherwise the handler
        // scans, which does nothing until OKInit has created the handler.
        if (knownPeripherals.containsKey(identifier)) {
            val peripheral = knownPeripherals[identifier]
            onDeviceFound(peripheral!!)
        } else {
            blutoothhandler?.scanForDevices(identifier)
        }
    }

    /**
     * This method is used to get room id using title of particular room from local
     * !you must have to call fetch method before call this method
     */
    private fun getIdFromLocal(roomTitle: String?): Int? {
        val value = Utilities.getValue("fetch_key_response", "", mApplication)


        // Starts at 0, so a missing saved response or an unmatched title yields id 0.
        var roomID: Int? = 0
        if (value != null && value.isNotEmpty()) {
            val response = Gson().fromJson(value, GuestMobileKeysResponse::class.java)
            if (response != null && response.data != null) {

                //get room id for module
                if (response.data.module?.room.equals(roomTitle)) {
                    roomID = response.data.module?.id
                } else {
                    //get room id for additionalModules
                    if (response.data.additionalModules != null && response.data.additionalModules.isNotEmpty()) {
                        val size = response.data.additionalModules.size
                        // The loop does not stop at a match, so the last additional module with
                        // this title wins.
                        for (i in 0 until size) {
                            if (response.data.additionalModules[i]?.room.equals(roomTitle)) {
                                roomID = response.data.additionalModules[i]?.id
                            }
                        }
                    }
                }
            }
        }
        return roomID
    }

    /**
     * This method is used to convert decimal room id value to hex.
     * The result is the room id as 8 hex digits prefixed with 'OKV2:', used to find the device.
     */
    private fun getIDinHexa(roomId: Int) : String {
        val hexValue = Integer.toHexString(roomId)
        val hexRoomId = StringBuilder()
        // Example: room id 26 gives hex 1a, which is padded with six zeros to 0000001a, and the
        // prefix makes OKV2:0000001a.
        if (hexValue.length < 8) {
            hexRoomId.append(hexValue)
            // Each pass prepends one zero, and the break stops at exactly 8 characters.
            for (k in 0..8) {
                hexRoomId.insert(0, "0") //should create length of 8 digits
                if (hexRoomId.length == 8) {
                    break
                }
            }
            hexRoomId.insert(0, "OKV2:")
            Log.e("hexRoomId", hexRoomId.toString())
        }
        return hexRoomId.toString()
    }

    /**
     * This method is used to initial setup of object
     */
    fun OKInit(isForLive: Boolean) {

        // Selects the API host for later requests. The choice is stored under base_url rather than
        // held in this object.
        if (isForLive) {
            Utilities.saveValue("base_url", "https://live.vendor.example/api/sdk/guest/v2/", mApplication)
        } else {
            Utilities.saveValue("base_url", "https://dev.vendor.example/api/sdk/guest/v2/", mApplication)
        }
        // Passes this manager as the ConnectionCallBack, so handler events arrive in the overrides
        // below.
        blutoothhandler = BluetoothHandler.getInstance(mApplication, this)
        this.mOKModuleCallBack?.initializationSuccess()
    }

    /**
     * This method is used to fetch room list
     */
    fun fetchKeys(okModuleToken: String) {
        // Stored for sendKeyForOpenDoor, which reads the token back instead of taking it as an
        // argument.
        Utilities.saveValue("auth_token", okModuleToken, mApplication)
        Utilities.getRetrofit(mApplication).create(WebService::class.java).fetchKeys(okModuleToken).enqueue(object : Callback<GuestMobileKeysResponse> {
            override fun onResponse(call: Call<GuestMobileKeysResponse>?, response: Response<GuestMobileKeysResponse>?) {
                // Reusing and clearing the list means each successful fetch reports only the rooms
                // in that response.
                if (mRoomList == null) {
                    mRoomList = ArrayList()
                } else {
                    mRoomList?.clear()
                }
                // Room names are listed with the main module first, then additional modules in
                // order, and null names are skipped. The success callback fires only when a body
                // exists.
                response?.body()?.let {
                    response.body()?.data?.let {
                        //get room list details for module
                        it.module?.room?.let { name ->
                            mRoomList?.add(name)
                        }

                        //get room list details for additionalModules
                        if (it.additionalModules != null && it.additionalModules.isNotEmpty()) {
                            val lastIndex = it.additionalModules.size - 1
                            for (i in 0..lastIndex) {
                                val roomName = it.additionalModules[i]?.room
                                roomName?.let { name ->
                                    mRoomList?.add(name)
                                }
                            }
                        }
                    }
                    //save response in local to get use for other operation like open door
                    val jsonString = Gson().toJson(response.body())
                    // Saved under the key that getIdFromLocal reads, which is why fetchKeys must
                    // succeed before scanDevices can resolve a title.
                    Utilities.saveValue("fetch_key_response", jsonString, mApplication)
                    mOKModuleCallBack?.fetchKeySuccess(mRoomList)
                }

                // Error bodies are reported separately: code 500 gets a fixed message, and other
                // codes are passed through Utilities.handleApiError.
                if (response != null && response.errorBody() != null) {
                    if (response.code() == 500) {
                        Log.e("error", "someting went problem")
                        mOKModuleCallBack?.fetchKeyFailure("Internel server error")
                    } else {
                        val error = Utilities.handleApiError(response.errorBody(), mApplication)
                        mOKModuleCallBack?.fetchKeyFailure(error)
                    }
                }
            }

            override fun onFailure(call: Call<GuestMobileKeysResponse>?, t: Throwable?) {
                // A failure is reported only when a throwable is present.
                if (t != null) {
                    Log.e("verify code failure::", t.message ?: "" + "")
                    mOKModuleCallBack?.fetchKeyFailure("Internel server error")
                }
            }
        })
    }

    /**
     * This method is used to fetch the door key from API and send it to the selected device
     */
    fun sendKeyForOpenDoor(roomID: Int) {
        // Falls back to an empty token when fetchKeys never stored one.
        val accessToken = Utilities.getValue("auth_token", "", mApplication)
        Utilities.getRetrofit(mApplication).create(WebService::class.java).sendKeyForOpenDoor(accessToken
                ?: "", roomID).enqueue(object : Callback<AdditionalModuleResponse> {
            override fun onResponse(call: Call<AdditionalModuleResponse>?, response: Response<AdditionalModuleResponse>?) {
                response?.body()?.let {

                    //send the key as payload to the selected device
                    val key = response.body()?.data?.key
                    // The key goes to the device stored by onDeviceFound. A missing key is routed
                    // through doorOpenedFailure, which also disconnects.
                    if (key != null) blutoothhandler?.sendPayload(mSelectedPeriferal, key)
                    else doorOpenedFailure(mSelectedPeriferal, "Key not found")
                }

                if (response != null && response.errorBody() != null) {
                    if (response.code() == 500) {
                        mOKModuleCallBack?.openDoorFailure("Internel server error")
                        Log.e("error", "someting went problem")
                    } else {
                        val error = Utilities.handleApiError(response.errorBody(), mApplication)
                        mOKModuleCallBack?.openDoorFailure(error)
                    }
                    // After any error response, the selected device is disconnected.
                    blutoothhandler?.disconnectDevice(mSelectedPeriferal)
                }
            }

            override fun onFailure(call: Call<AdditionalModuleResponse>?, t: Throwable?) {
                if (t != null) {
                    mOKModuleCallBack?.openDoorFailure("Internel server error")
                    Log.e("verify code failure::", t.message ?: "" + "")
                    blutoothhandler?.disconnectDevice(mSelectedPeriferal)
                }
            }
        })
    }

    /**
     * A connection starts the key request for the room chosen in scanDevices. The peripheral
     * argument is not used, because the key is later sent to mSelectedPeriferal.
     */
    override fun onConnected(peripheral: BluetoothPeripheral?) {
        mSelectedRoomId?.let {
            sendKeyForOpenDoor(it)
        }
    }

    override fun onDisconnect(peripheral: BluetoothPeripheral?) {
        mOKModuleCallBack?.openDoorFailure("Device Disconnected")
    }

    override fun onConnectingFailed(peripheral: BluetoothPeripheral?) {
        mOKModuleCallBack?.openDoorFailure("Device connecting failed")
    }

    override fun deviceNotFound() {
        mOKModuleCallBack?.scanResult("Device not found")
    }

    override fun onDeviceFound(peripheral: BluetoothPeripheral?) {

        // Keeps the first peripheral seen under a name, but a later one with the same name still
        // becomes the selected device.
        if (!knownPeripherals.containsKey(peripheral!!.name)) {
            knownPeripherals[peripheral.name] = peripheral
        }
        mSelectedPeriferal = peripheral
        blutoothhandler?.connectDevices(peripheral)
    }

    /**
     * Each door result is reported first, then the device is disconnected, which ends the connect,
     * key and payload cycle.
     */
    override fun doorOpenedSuccess(peripheral: BluetoothPeripheral?, result: String?) {
        mOKModuleCallBack?.openDoorSuccess(result)
        blutoothhandler?.disconnectDevice(peripheral)
    }

    override fun doorOpenedFailure(peripheral: BluetoothPeripheral?, result: String?) {
        mOKModuleCallBack?.openDoorFailure(result)
        blutoothhandler?.disconnectDevice(peripheral)
    }

    /**
     * Reported through scanResult, the same callback deviceNotFound uses, with a distinct message.
     */
    override fun onScanStopped() {
        mOKModuleCallBack?.scanResult("Scan Stop")
    }
}
