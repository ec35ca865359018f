package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import app.util.JsonUtils
import org.json.JSONObject

/**
 * Fields default to empty strings, UNKNOWN/NONE enums and -1 times; the JSON constructor
 * overwrites them from the payload.
 */
open class User : Parcelable {


    @JvmField
    var id: String?
    var familyId: String?
    @JvmField
    var expiredAt: Long
    var lastSignedIn: Long

    @JvmField
    var role: Role?
    var payment: Payment?

    var brivalorSub: String?
    var brivalorId: String?
    var kkid: String?

    var fbID: String?

    var email: String?
    var phone: String?
    var name: String?
    var avatarUrl: String?
    var birthday: String?
    var gender: String?
    var type: User.Type?

    var originProvider: String?

    var from: From?

    var ktmId: String?

    @JvmField
    var paymentInfo: PaymentInfo? = PaymentInfo()

    var initialized: Boolean = false
    var hasPaid: Boolean = false
    var isMultiplePaid = false

    constructor() {
        id = ""
        familyId = ""
        role = Role.UNKNOWN
        type = Type.UNKNOWN
        payment = Payment.NONE
        brivalorSub = ""
        brivalorId = ""
        kkid = ""
        fbID = ""
        email = ""
        phone = ""
        name = ""
        avatarUrl = ""
        birthday = ""
        gender = ""
        expiredAt = -1
        lastSignedIn = -1
        originProvider = ""
        from = From.UNKNOWN
        ktmId = ""
    }

    /**
     * Sets the same defaults as the no-arg constructor first, so brivalorSub, brivalorId, fbID and from
     * keep them when parseFrom finds no matching object.
     */
    constructor(dataObject: JSONObject?) {

        id = ""
        familyId = ""
        role = Role.UNKNOWN
        type = Type.UNKNOWN
        payment = Payment.NONE
        brivalorSub = ""
        brivalorId = ""
        kkid = ""
        fbID = ""
        email = ""
        phone = ""
        name = ""
        avatarUrl = ""
        birthday = ""
        gender = ""
        expiredAt = -1
        lastSignedIn = -1
        originProvider = ""
        from = From.UNKNOWN
        ktmId = ""

        id = JsonUtils.getString(dataObject, "id")
        familyId = JsonUtils.getString(dataObject, "familyID")
        role = Role.fromValue(JsonUtils.getString(dataObject, "role"))
        type = Type.fromValue(JsonUtils.getString(dataObject, "type"))
        payment = Payment.fromValue(JsonUtils.getString(dataObject, "paymentType"))
        email = JsonUtils.getString(dataObject, "email")
        phone = JsonUtils.getString(dataObject, "phone")
        name = JsonUtils.getString(dataObject, "name")
        avatarUrl = JsonUtils.getString(dataObject, "avatarUrl")
        birthday = JsonUtils.getString(dataObject, "birthday")
        gender = JsonUtils.getString(dataObject, "gender")

        // The server sends seconds; "expires_at" wins over "expiredAt" when both exist. Example:
        // 120 becomes 120000 ms.
        expiredAt = 1000L * (dataObject?.optLong(
            if (dataObject.has("expires_at")) "expires_at" else "expiredAt",
            -1
        ) ?: -1)
        // A missing key gives 0, not the -1 default.
        lastSignedIn = 1000L * (dataObject?.optLong("lastSignedIn") ?: 0)

        initialized = dataObject?.optBoolean("isInitialized", false) ?: false
        hasPaid = dataObject?.optBoolean("hasPaid", false) ?: false

        originProvider = JsonUtils.getString(dataObject, "originProvider")
        kkid = JsonUtils.getString(dataObject, "kkid")
        paymentInfo?.parseFromJson(dataObject?.optJSONObject("paymentInfo"))

        // Sets from, brivalorSub, brivalorId and fbID from the nested "from" object.
        parseFrom(dataObject)

        ktmId = dataObject?.optString("ktm_id", "") ?: ""
        isMultiplePaid = dataObject?.optBoolean("isMultiplePay", false) ?: false
    }

    private fun parseFrom(dataObject: JSONObject?) {
        val fromObj: JSONObject? = dataObject?.optJSONObject("from")
        if (fromObj != null) {
            // brivalor is checked before facebook, so if both flags are true the user is treated as
            // brivalor only.
            if (fromObj.optBoolean("brivalor")) {
                val brivalorObj = fromObj.optJSONObject("brivalor_info")
                brivalorSub = JsonUtils.getString(brivalorObj, "sub")
                brivalorId = JsonUtils.getString(brivalorObj, "identifier")
                // Status is compared in lower case; any value other than free or premium maps to
                // UNKNOWN.
                val status = JsonUtils.getString(brivalorObj, "status").lowercase()
                from = if (status == "free") {
                    From.BRIVALOR_FREE
                } else if (status == "premium") {
                    From.BRIVALOR_PREMIUM
                } else {
                    From.UNKNOWN
                }
            } else if (fromObj.optBoolean("facebook")) {
                from = From.FACEBOOK
                val fbObj = fromObj.optJSONObject("facebook_info")
                if (fbObj != null) {
                    fbID = fbObj.optString("id")
                }
            }
        }
    }

    fun toJson(): JSONObject {
        val JsonPayment = paymentInfo?.toJson()

        val fromJson = JSONObject()

        // Any from other than FACEBOOK, including UNKNOWN and null, is written as brivalor with an
        // empty status, which parses back as UNKNOWN.
        if (from != From.FACEBOOK) {
            fromJson.put("brivalor", true)
            val brivalorJson = JSONObject()
            brivalorJson.put("sub", brivalorSub)
            brivalorJson.put("identifier", brivalorId)
            brivalorJson.put(
                "status", when (from) {
                    From.BRIVALOR_PREMIUM -> "premium"
                    From.BRIVALOR_FREE -> "free"
                    else -> ""
                }
            )
            fromJson.put("brivalor_info", brivalorJson)
        }

        if (from == From.FACEBOOK) {
            fromJson.put("facebook", true)
            val fbInfo = JSONObject()
            fbInfo.put("id", fbID)
            fromJson.put("facebook_info", fbInfo)
        }

        val userJson = JSONObject()
        userJson.put("id", id)
        userJson.put("familyID", familyId)
        // A null role or payment makes put remove the key, so the parsed value becomes UNKNOWN or
        // NONE.
        userJson.put("role", role?.value)
        userJson.put("paymentType", payment?.value)
        userJson.put("email", email)
        userJson.put("phone", phone)
        userJson.put("name", name)
        userJson.put("avatarUrl", avatarUrl)
        userJson.put("birthday", birthday)
        userJson.put("gender", gender)
        // Converted back to seconds with integer division, dropping sub-second ms: 120999 becomes
        // 120, and -1 becomes 0.
        userJson.put("expiredAt", expiredAt / 1000)
        userJson.put("lastSignedIn", lastSignedIn / 1000)
        userJson.put("isInitialized", initialized)
        userJson.put("hasPaid", hasPaid)
        userJson.put("originProvider", originProvider)
        userJson.put("kkid", kkid)
        userJson.put("ktm_id", ktmId)
        userJson.put("paymentInfo", JsonPayment)
        userJson.put("from", fromJson)

        return userJson
    }

    enum class Role constructor(val value: String) {
        UNKNOWN(""),
        GUEST("guest"),
        EXPIRED("expired"),
        FREE_TRIAL("freetrial"),// 免費試用
        PREMIUM("premium");    // 基本訂閱

        companion object {

            /**
             * Exact, case-sensitive match; an empty or unrecognised value returns UNKNOWN.
             */
            fun fromValue(value: String): Role {
                for (role in Role.values()) {
                    if (role.value == value) {
                        return role
                    }
                }
                return Role.UNKNOWN
            }
        }
    }

    enum class Type constructor(val value: String) {
        UNKNOWN(""),
        PRIME("prime"),
        GENERAL("general"),
        CLASSMATE("classmate"),
        TEST("test"),
        PR("pr"),
        BRIVALOR("brivalor");

        companion object {

            fun fromValue(value: String): Type {
                for (type in Type.values()) {
                    if (type.value == value) {
                        return type
                    }
                }
                return Type.UNKNOWN
            }
        }
    }

    enum class Payment constructor(val value: String) {
        NONE(""),
        CREDIT_CARD("creditcard"),
        IAB("iab"),
        IAP("iap");

        companion object {

            fun fromValue(value: String): Payment {
                for (payment in Payment.values()) {
                    if (payment.value == value) {
                        return payment
                    }
                }
                return Payment.NONE
            }
        }
    }

    /**
     * -1 is the marker for no expiry date.
     */
    val hasExpiredDate: Boolean
        get() = expiredAt != -1L

    enum class From {
        UNKNOWN,

        BRIVALOR_FREE,

        BRIVALOR_PREMIUM,

        FACEBOOK
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in the Parcel constructor. Enums are stored by
     * ordinal, with -1 for null, so reordering enum constants changes what a stored ordinal
     * decodes to.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.familyId)
        dest.writeInt(if (this.role == null) -1 else role!!.ordinal)
        dest.writeInt(if (this.type == null) -1 else type!!.ordinal)
        dest.writeInt(if (this.payment == null) -1 else payment!!.ordinal)
        dest.writeString(this.brivalorSub)
        dest.writeString(this.brivalorId)
        dest.writeString(this.kkid)
        dest.writeString(this.fbID)
        dest.writeString(this.email)
        dest.writeString(this.phone)
        dest.writeString(this.name)
        dest.writeString(this.avatarUrl)
        dest.writeString(this.birthday)
        dest.writeString(this.gender)
        dest.writeLong(this.expiredAt)
        dest.writeLong(this.lastSignedIn)
        dest.writeByte((if (this.initialized) 1 else 0).toByte())
        dest.writeByte((if (this.hasPaid) 1 else 0).toByte())
        dest.writeString(this.originProvider)
        dest.writeInt(if (this.from == null) -1 else from!!.ordinal)
        dest.writeString(this.ktmId)
        dest.writeByte((if (this.isMultiplePaid) 1 else 0).toByte())
        // Written last; the reader loads it with PaymentInfo's class loader.
        dest.writeParcelable(this.paymentInfo, flags)
    }

    protected constructor(`in`: Parcel) {
        this.id = `in`.readString()
        this.familyId = `in`.readString()
        val tmpRole = `in`.readInt()
        // -1 restores a null role, so a null written here stays null rather than becoming UNKNOWN.
        this.role = if (tmpRole == -1) null else Role.values()[tmpRole]
        val tmpType = `in`.readInt()
        this.type = if (tmpType == -1) null else Type.values()[tmpType]
        val tmpPayment = `in`.readInt()
        this.payment = if (tmpPayment == -1) null else Payment.values()[tmpPayment]
        this.brivalorSub = `in`.readString()
        this.brivalorId = `in`.readString()
        this.kkid = `in`.readString()
        this.fbID = `in`.readString()
        this.email = `in`.readString()
        this.phone = `in`.readString()
        this.name = `in`.readString()
        this.avatarUrl = `in`.readString()
        this.birthday = `in`.readString()
        this.gender = `in`.readString()
        this.expiredAt = `in`.readLong()
        this.lastSignedIn = `in`.readLong()
        this.initialized = `in`.readByte().toInt() != 0
        this.hasPaid = `in`.readByte().toInt() != 0
        this.originProvider = `in`.readString()
        val tmpFrom = `in`.readInt()
        this.from = if (tmpFrom == -1) null else From.values()[tmpFrom]
        this.ktmId = `in`.readString()
        this.isMultiplePaid = `in`.readByte().toInt() != 0
        this.paymentInfo = `in`.readParcelable(PaymentInfo::class.java.classLoader)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User {
                return User(source)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }

}
