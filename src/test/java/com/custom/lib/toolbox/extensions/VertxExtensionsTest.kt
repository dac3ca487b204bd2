/*
 * Tests the Vert.x SQL extensions against an in-memory H2 database shared by a JDBCPool and a
 * JDBCClient with the same config. Each test creates and fills the people table through the pool,
 * then runs queries and blocks for their results. DB_CLOSE_DELAY=-1 keeps the database alive
 * across connections, so stop drops the table over a plain JDBC connection before closing Vert.x.
 */
package com.custom.lib.toolbox.extensions

import io.vertx.core.Vertx
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.jdbc.JDBCClient
import io.vertx.jdbcclient.JDBCPool
import io.vertx.sqlclient.Tuple
import java.sql.DriverManager
import java.sql.SQLException
import java.time.Duration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import reactor.core.Exceptions

class VertxExtensionsTest {

    private val vertx = Vertx.vertx()
    private val url = "jdbc:h2:mem:toolbox;DB_CLOSE_DELAY=-1"
    /**
     * At most 2 pooled connections, which the streaming test outnumbers with three streams.
     */
    private val config = JsonObject().put("url", url).put("max_pool_size", 2)
    private val pool = JDBCPool.pool(vertx, config)
    private val client = JDBCClient.create(vertx, config)

    @AfterEach
    fun stop() {
        // The in-memory database outlives every connection, so without this drop the next test's
        // CREATE TABLE would find the table already there.
        DriverManager.getConnection(url).use { it.createStatement().execute("DROP TABLE IF EXISTS people") }
        vertx.close().toCompletionStage().toCompletableFuture().get()
    }

    private fun people(vararg names: String) {
        pool.preparedReactiveQuery("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(20))") { }.block()
        // Ids start at 1, so Ada gets id 1, Bob 2 and so on.
        names.forEachIndexed { id, name ->
            pool.preparedReactiveQuery("INSERT INTO people VALUES (?, ?)", Tuple.of(id + 1, name)) { it.rowCount() }.block()
        }
    }

    @Test
    fun `a prepared query on a pool gives the transformer's result of its rows`() {
        people("Ada", "Bob", "Cy")
        // id > 1 skips Ada; H2 reports the unquoted column name upper-cased, hence NAME.
        assertEquals(listOf("Bob", "Cy"), pool.preparedReactiveQuery("SELECT name FROM people WHERE id > ? ORDER BY id", Tuple.of(1)) { rows -> rows.map { it.getString("NAME") } }.block())
        assertEquals(3L, pool.preparedReactiveQuery("SELECT COUNT(*) FROM people") { rows -> rows.first().getLong(0) }.block())
        // A query on a missing table must fail the Mono instead of giving a result.
        assertThrows(Exception::class.java) { pool.preparedReactiveQuery("SELECT * FROM missing") { it.size() }.block() }
    }

    @Test
    fun `a pool streams every row through a cursor, in batches of fetch, and gives its connection back`() {
        people("Ada", "Bob", "Cy", "Di", "Ed")
        // With fetch = 2 the five rows arrive in batches of two, two and one.
        val names = pool.reactiveQueryStream("SELECT name FROM people WHERE id > ? ORDER BY id", Tuple.of(0), fetch = 2) { it.getString("NAME") }
        // Three streams on a pool of two only finish if each stream gives its connection back, and
        // the 5 s bound turns a leak into a failure instead of a hang.
        val logs = logsOf {
            // more streams than the pool has connections
            repeat(3) { assertEquals(listOf("Ada", "Bob", "Cy", "Di", "Ed"), names.collectList().block(Duration.ofSeconds(5))) }
        }
        assertTrue(" --- fetching stream 2" in logs, logs.toString())
    }

    @Test
    fun `a pool stream fails when its query can't be prepared or read`() {
        people("Ada")
        // The first query fails while being prepared, the second only once a row is read, since a
        // name can't be cast to an integer.
        for (query in listOf("SELECT * FROM missing WHERE id > ?", "SELECT CAST(name AS INT) FROM people WHERE id > ?")) {
            val failure = assertThrows(Exception::class.java) { pool.reactiveQueryStream(query, Tuple.of(0)) { it }.collectList().block(Duration.ofSeconds(5)) }
            // The SQLException may arrive wrapped, so it is unwrapped before its type is checked.
            assertInstanceOf(SQLException::class.java, Exceptions.unwrap(failure), query)
        }
    }

    @Test
    fun `a JDBC client query gives the transformer's result of the result set`() {
        people("Ada", "Bob")
        // Runs once without parameters and once with a JsonArray of them; columns are read by
        // index here.
        assertEquals(listOf("Ada", "Bob"), client.reactiveQuery("SELECT name FROM people ORDER BY id") { rs -> rs.results.map { it.getString(0) } }.block())
        assertEquals(listOf("Bob"), client.reactiveQuery("SELECT name FROM people WHERE id = ?", JsonArray().add(2)) { rs -> rs.results.map { it.getString(0) } }.block())
        // Failure is checked for both overloads, with and without parameters.
        assertThrows(Exception::class.java) { client.reactiveQuery("SELECT * FROM missing") { it.numRows }.block() }
        assertThrows(Exception::class.java) { client.reactiveQuery("SELECT * FROM missing WHERE id = ?", JsonArray().add(1)) { it.numRows }.block() }
    }

    @Test
    fun `a JDBC client streams every row`() {
        people("Ada", "Bob", "Cy")
        // The stream keeps the query's row order, with and without parameters.
        assertEquals(listOf("Ada", "Bob", "Cy"), client.reactiveQueryStream("SELECT name FROM people ORDER BY id") { it.getString(0) }.collectList().block())
        assertEquals(listOf("Bob", "Cy"), client.reactiveQueryStream("SELECT name FROM people WHERE id > ? ORDER BY id", JsonArray().add(1)) { it.getString(0) }.collectList().block())
        assertThrows(Exception::class.java) { client.reactiveQueryStream("SELECT * FROM missing") { it }.collectList().block() }
        assertThrows(Exception::class.java) { client.reactiveQueryStream("SELECT * FROM missing WHERE id = ?", JsonArray().add(1)) { it }.collectList().block() }
    }
}
