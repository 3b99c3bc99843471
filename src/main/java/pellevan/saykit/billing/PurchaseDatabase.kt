/*
 * Keeps the SDK's purchase state in one SQLite file and one in-memory map. PurchaseDatabase
 * creates three tables: products, purchase_requests and purchase_validations. PurchaseRepository
 * writes product rows and moves each purchase_requests row through its status, and
 * PurchaseValidationDao stores a valid or invalid result per purchase token. Product and
 * validation writes replace any row with the same key, while a request insert throws on a repeated
 * (product_id, request_id) pair. PurchaseCache keeps, in memory, the purchase list it loaded for
 * each billing type until reset is called.
 */
package pellevan.saykit.billing

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

/** The SDK's purchase records: products, purchase requests and stored validations. */
internal class PurchaseDatabase(context: Context) : SQLiteOpenHelper(context, "saykit_purchases.db", null, 1) {
    /**
     * SQLiteOpenHelper calls this only when the database file is first created, so every table
     * must be declared here.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE products (id TEXT PRIMARY KEY, name TEXT, price_micros INTEGER, currency TEXT)")
        // The composite key lets one product hold many requests; request_id stores a Duration as
        // whole nanoseconds, and status starts as "new".
        db.execSQL(
            "CREATE TABLE purchase_requests (product_id TEXT NOT NULL, request_id INTEGER NOT NULL, store TEXT, " +
                "kind TEXT, purchase_token TEXT, api_key TEXT, session_id TEXT, device_id TEXT, status TEXT NOT NULL, " +
                "PRIMARY KEY (product_id, request_id))",
        )
        // One row per token, and result holds the text "valid" or "invalid" as
        // PurchaseValidationDao.put writes it.
        db.execSQL("CREATE TABLE purchase_validations (purchase_token TEXT PRIMARY KEY, result TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

/** A purchase request's row goes from new to pending (with the purchase's token) to finished, or to failed. */
internal class PurchaseRepository(val services: PurchaseServices, private val database: PurchaseDatabase) {
    fun saveProduct(product: MappedProduct) {
        val values = ContentValues().apply {
            put("id", product.id)
            put("name", product.name)
            put("price_micros", product.price.amountMicros)
            put("currency", product.price.currencyCode)
        }
        // CONFLICT_REPLACE means saving a product whose id is already stored overwrites its name,
        // price and currency instead of failing.
        database.writableDatabase.insertWithOnConflict("products", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun insertRequest(request: DbPurchaseRequest) {
        val values = ContentValues().apply {
            put("product_id", request.productId)
            // The Duration is stored as whole nanoseconds, so a 1.5 ms request id becomes 1500000;
            // update converts the same way, which lets markPending and markFailed find this row
            // again.
            put("request_id", request.requestId.inWholeNanoseconds)
            put("store", request.storeType.name)
            put("kind", request.kind.name)
            put("purchase_token", request.purchaseToken)
            put("api_key", request.apiKey)
            put("session_id", request.sessionId)
            put("device_id", request.deviceId)
            put("status", "new")
        }
        // insertOrThrow throws an SQLException when this product already has a row with the same
        // request id, because of the composite primary key.
        database.writableDatabase.insertOrThrow("purchase_requests", null, values)
    }

    /**
     * Status and token are written in one update, so finish can later find this row by its token.
     */
    fun markPending(productId: String, requestId: Duration, purchaseToken: String) =
        update(ContentValues().apply { put("status", "pending"); put("purchase_token", purchaseToken) }, productId, requestId)

    /**
     * Only the status changes; any token already on the row stays.
     */
    fun markFailed(productId: String, requestId: Duration) =
        update(ContentValues().apply { put("status", "failed") }, productId, requestId)

    /**
     * Matches by token rather than by product and request, so every row carrying this token
     * becomes finished, and rows that never got a token are left as they are.
     */
    fun finish(purchaseToken: String) {
        val values = ContentValues().apply { put("status", "finished") }
        database.writableDatabase.update("purchase_requests", values, "purchase_token = ?", arrayOf(purchaseToken))
    }

    /**
     * Matching no row is not an error: the count that update returns is ignored.
     */
    private fun update(values: ContentValues, productId: String, requestId: Duration) {
        database.writableDatabase.update(
            "purchase_requests",
            values,
            "product_id = ? AND request_id = ?",
            arrayOf(productId, requestId.inWholeNanoseconds.toString()),
        )
    }
}

internal class PurchaseValidationDao(private val database: PurchaseDatabase) {
    /**
     * A missing row gives null, and any stored text other than "valid" reads back as
     * InvalidPurchaseResult; use closes the cursor on every path.
     */
    fun get(purchaseToken: String): PurchaseValidation? =
        database.readableDatabase.query(
            "purchase_validations", arrayOf("result"), "purchase_token = ?", arrayOf(purchaseToken), null, null, null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else if (cursor.getString(0) == "valid") ValidPurchaseResult
            else InvalidPurchaseResult
        }

    /**
     * Only a value equal to ValidPurchaseResult is written as "valid", and writing the same token
     * again replaces the earlier result.
     */
    fun put(purchaseToken: String, validation: PurchaseValidation) {
        val values = ContentValues().apply {
            put("purchase_token", purchaseToken)
            put("result", if (validation == ValidPurchaseResult) "valid" else "invalid")
        }
        database.writableDatabase.insertWithOnConflict("purchase_validations", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}

/** The store's purchases by billing type, as last read. */
internal class PurchaseCache(val dependencies: ServiceContainer) {
    /**
     * Holds one loaded list per billing type; the concurrent map keeps each single read and write
     * consistent across threads.
     */
    private val purchases = ConcurrentHashMap<BillingType, List<Purchase>>()

    /**
     * A miss runs load and caches its result, so even an empty list is kept and not reloaded; two
     * callers that miss at the same moment both run load, and the later write stays.
     */
    suspend fun get(type: BillingType, load: suspend () -> List<Purchase>) =
        purchases[type] ?: load().also { purchases[type] = it }

    /**
     * Drops every type, so the next get for each type calls its loader again.
     */
    fun reset() = purchases.clear()
}
