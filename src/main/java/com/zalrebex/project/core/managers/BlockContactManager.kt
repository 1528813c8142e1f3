/*
 * Sends block and unblock requests to the server and applies them to the local block table once
 * the response arrives. Each request gets an id, and its numbers and type are stored in requestMap
 * under that id. The request itself is sent on an IO coroutine. onRequestEvent then finds the
 * stored entry by id, removes it and parses the ServiceResult. On success it saves or deletes each
 * number and posts one notification.
 */
package com.zalrebex.project.core.managers

import android.content.Intent

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.dataaccess.dao.BlockNumberDAO
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object BlockContactManager {
    /**
     * Synchronized wrapper, so single puts, gets and removes from the caller's thread and the
     * response handler do not corrupt the map.
     */
    private var requestMap = Collections.synchronizedMap(HashMap<String, BlockContactModel>())

    private val blockNumberDAO: BlockNumberDAO = BlockNumberDAO()

    private var lastRequestId = 0L

    /**
     * Ids only increase: if the last id was 1000 and the clock still reads 1000, the next id is
     * 1001. Being synchronized, two callers never receive the same id.
     */
    @Synchronized
    private fun nextRequestId(): String {
        val now = System.currentTimeMillis()
        lastRequestId = if (now > lastRequestId) now else lastRequestId + 1
        return lastRequestId.toString()
    }

    /**
     * Posts the block/unblock notification; the extra carries an empty string.
     */
    private fun broadcastBlockEvent() {
        val extr = Intent()
        extr.putExtra("com.vrmessaging.vrapp.BLOCK_CONTACT_NUMBER", "")
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.BLOCK_AND_UNBLOCK_CONTACT, extr)
    }

    fun updateAllNumbers(list : List<ZangiBlockNumber>){

    }

    /**
     * The numbers list is serialized first, so the body holds it as a string value, e.g. contacts
     * = "[\"123\"]" and action = "add" or "remove".
     */
    private fun makeRequest(numbersList: List<String>, requestId: String, action: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val map = HashMap<String, String>()
            val mapper = ObjectMapper()
            val contacts = mapper.writeValueAsString(numbersList)
            map["contacts"] = contacts
            map["action"] = action
            val builder = ProjectWrapperHolder.getUrlByType(UrlConfigType.BLOCK_CONTACTS.ordinal)
            val requestBody = mapper.writeValueAsString(map)
            // The response is later matched in onRequestEvent by looking this id up in requestMap.
            ProjectWrapperHolder.httpRequest(requestId, builder, requestBody)
        }
    }

    fun blockContactNumber(numbersList: List<String>, countryCode: String) {
        // The request id is based on the current time in milliseconds and is unique per request.
        val requestId = nextRequestId()
        // The entry is stored before the request starts, so even a fast response finds it.
        requestMap[requestId] = BlockContactModel(numbersList, BlockContactModelType.BLOCK, countryCode)
        makeRequest(numbersList, requestId, "add")
    }

    fun unBlockContactNumber(numbersList: List<String>, countryCode: String) {
        val requestId = nextRequestId()
        requestMap[requestId] = BlockContactModel(numbersList, BlockContactModelType.UNBLOCK, countryCode)
        makeRequest(numbersList, requestId, "remove")
    }



    /**
     * type is the request id. Ids not in requestMap are ignored, and malformed JSON makes
     * readValue throw.
     */
    @Throws(IOException::class)
    fun onRequestEvent(type: String, json: String) {
        val blockContactModel = requestMap[type] ?: return
        // The entry is removed before parsing, so a failed or unparsable response also discards
        // the pending request without touching the table.
        requestMap.remove(type)
        val mapper = ObjectMapper()
        val result: ServiceResult<*>? = mapper.readValue(json, ServiceResult::class.java)

        if (result != null && result.isOk) {
            for (i in blockContactModel.numbersList.indices) {
                val zangiBlockNumber = ZangiBlockNumber()
                zangiBlockNumber.blockedNumber = blockContactModel.numbersList[i]
                // Only the number is filled in; the extra field is always stored as an empty
                // string.
                zangiBlockNumber.blockedExField = ""
                if (blockContactModel.type ===  BlockContactModelType.BLOCK) {
                    addNewBlockNumber(zangiBlockNumber)
                    continue
                } else {
                    // Removed under the number it was saved under when blocked.
                    removeBlockNumber(blockContactModel.numbersList[i])
                    getAllBlockNumbers()
                }
            }
            // Sent once per successful response, after all numbers are applied; failed responses
            // post nothing.
            broadcastBlockEvent()
        }
    }

    fun deleteAllBlockedNumbers() {
        blockNumberDAO.deleteAll()
    }

    fun addNewBlockNumber(number: ZangiBlockNumber) {
        blockNumberDAO.saveZangiBlockNumber(number)
    }

    fun removeBlockNumber(blockedNumber: String?) {
        blockNumberDAO.delete(blockedNumber)
    }

    fun getAllBlockNumbers() : List<ZangiBlockNumber> {
        return blockNumberDAO.allBlockContacts
    }

    fun getBlockNumber(number: String?): ZangiBlockNumber? {
        return blockNumberDAO.getGetBlockNumber(number)
    }
}
