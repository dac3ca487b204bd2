/*
 * Adapts Vert.x SQL clients, both the reactive Pool and the older JDBCClient, to Reactor Mono and
 * Flux types. Single-result queries run inside Mono.deferContextual, take the trace id from the
 * Reactor context key X-Track-Id or generate one, log around the callback, and pass the raw result
 * set to a caller-supplied transformer. The streaming variants push each row into a Flux sink. The
 * Pool variant opens a connection, prepares the statement, begins a transaction and reads a cursor
 * in batches sized by downstream demand.
 */
package com.custom.lib.toolbox.extensions

import com.google.common.base.Stopwatch
import io.vavr.control.Option
import io.vavr.kotlin.option
import io.vertx.core.json.JsonArray
import io.vertx.ext.jdbc.JDBCClient
import io.vertx.ext.sql.ResultSet
import io.vertx.sqlclient.Cursor
import io.vertx.sqlclient.Pool
import io.vertx.sqlclient.PreparedQuery
import io.vertx.sqlclient.PreparedStatement
import io.vertx.sqlclient.Row
import io.vertx.sqlclient.RowSet
import io.vertx.sqlclient.Transaction
import io.vertx.sqlclient.Tuple
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import reactor.core.publisher.Flux
import reactor.core.publisher.FluxSink
import reactor.core.publisher.Mono
import kotlin.math.max
import kotlin.math.min

fun <T : Pool, R> T.preparedReactiveQuery(
  query: String,
  tuple: Tuple,
  transformer: (RowSet<Row>) -> R
): Mono<R> = preparedQuery(query)
  .executeReactive(tuple, transformer)
  .contextWrite {
    // These entries are visible to the upstream executeReactive, which reads only X-Track-Id. The
    // pool name drops "Impl" case-insensitively, so PgPoolImpl becomes PgPool.
    it.put("sqlQuery", query)
      .put("poolName", this.javaClass.simpleName.replace("Impl", "", true))
  }

/**
 * Binds an empty Tuple, for queries that have no placeholders.
 */
fun <T : Pool, R> T.preparedReactiveQuery(
  query: String,
  transformer: (RowSet<Row>) -> R
): Mono<R> = preparedQuery(query)
  .executeReactive(Tuple.tuple(), transformer)
  .contextWrite {
    it.put("sqlQuery", query)
      .put("poolName", this.javaClass.simpleName.replace("Impl", "", true))
  }

private fun <T> PreparedQuery<RowSet<Row>>.executeReactive(
  tuple: Tuple,
  transformer: (RowSet<Row>) -> T
): Mono<T> = Mono.deferContextual { ctx ->
  val logger = LoggerFactory.getLogger(this.javaClass)
  // deferContextual runs this block once per subscription, so each subscriber gets its own
  // requestId, stopwatch and trace id.
  val requestId = randomString(15)
  val stopWatch = Stopwatch.createStarted()
  // Falls back to randomHexString(16) when no caller put X-Track-Id into the context.
  val traceId = ctx.getOrEmpty<String>("X-Track-Id").orElseGet { randomHexString(16) }
  val trackTraceBefore = "---> X-Track-Id: $traceId,"
  val trackTraceAfter = "<--- X-Track-Id: $traceId,"

  Mono.create { sink ->
    logger.info(" {} requestId: {}, start executing database query", trackTraceBefore, requestId)

    // The query starts only when the Mono is subscribed, because Mono.create defers this lambda
    // until then.
    this.execute(tuple)
      .onSuccess {
        sink.success(transformer(it))
      }
      .onFailure {
        sink.error(it)
      }
      .onComplete {
        // onComplete fires after either outcome, so exactly one finishing log line is written per
        // execution.
        val elapsed = stopWatch.stop().elapsed()
        val time = elapsed.toHumanReadable()
        val state = if (it.failed()) "with errors" else "successfully"
        logger.info(" {} requestId: {}, elapsed in {}, {}", trackTraceAfter, requestId, time, state)
      }
  }
}

/**
 * Option.none routes to the plain query branch of the private overload below.
 */
fun <T> JDBCClient.reactiveQuery(
  query: String,
  transformer: (ResultSet) -> T
): Mono<T> = reactiveQuery(query, Option.none<JsonArray>(), transformer)

/**
 * A non-null array becomes Some, which selects queryWithParams.
 */
fun <T> JDBCClient.reactiveQuery(
  query: String,
  queryParams: JsonArray,
  transformer: (ResultSet) -> T
): Mono<T> = reactiveQuery(query, queryParams.option(), transformer)

private fun <T> JDBCClient.reactiveQuery(
  query: String,
  queryParams: Option<JsonArray>,
  transformer: (ResultSet) -> T
): Mono<T> = Mono.deferContextual { ctx ->
  val logger = LoggerFactory.getLogger(this.javaClass)
  val requestId = randomString(15)
  val stopWatch = Stopwatch.createStarted()
  val traceId = ctx.getOrEmpty<String>("X-Track-Id").orElseGet { randomHexString(16) }
  val trackTraceBefore = "---> X-Track-Id: $traceId,"
  val trackTraceAfter = "<--- X-Track-Id: $traceId,"

  Mono.create { sink ->
    logger.info(" {} requestId: {}, start executing database query", trackTraceBefore, requestId)

    // The first lambda handles None with a plain query, and the second handles Some with
    // queryWithParams. Both stop the stopwatch inside the callback, so the logged time covers the
    // full database round trip.
    queryParams.fold({
      query(query) {
        val elapsed = stopWatch.stop().elapsed()
        if (it.failed()) {
          val throwable = it.cause()
          val time = elapsed.toHumanReadable()
          logger.info(" {} requestId: {}, elapsed in {}, with errors", trackTraceAfter, requestId, time)
          sink.error(throwable)
        } else {
          val time = elapsed.toHumanReadable()
          logger.info(" {} requestId: {}, elapsed in {}, successfully", trackTraceAfter, requestId, time)

          sink.success(transformer(it.result()))
        }
      }
    }, {
      queryWithParams(query, it) {
        val elapsed = stopWatch.stop().elapsed()
        if (it.failed()) {
          val throwable = it.cause()
          val time = elapsed.toHumanReadable()
          logger.info(" {} requestId: {}, elapsed in {}, with errors", trackTraceAfter, requestId, time)
          sink.error(throwable)
        } else {
          val time = elapsed.toHumanReadable()
          logger.info(" {} requestId: {}, elapsed in {}, successfully", trackTraceAfter, requestId, time)

          sink.success(transformer(it.result()))
        }
      }
    })
  }
}

fun <T> JDBCClient.reactiveQueryStream(
  query: String,
  queryParams: JsonArray,
  transformer: (JsonArray) -> T
): Flux<T> = Flux.create { sink ->
  queryStreamWithParams(query, queryParams) { rs ->
    if (rs.failed())
      sink.error(rs.cause())
    else rs.result().apply {
      // Calling moreResults when a result set closes lets a statement that returns several result
      // sets keep feeding the same Flux. Only the final end signal completes the sink.
      resultSetClosedHandler {
        moreResults()
      }.handler { row ->
        sink.next(transformer(row))
      }.endHandler {
        sink.complete()
      }
    }
  }
}

/**
 * This is the parameterless twin of the method above. Rows are pushed as they arrive, regardless
 * of downstream demand.
 */
fun <T> JDBCClient.reactiveQueryStream(query: String, transformer: (JsonArray) -> T): Flux<T> = Flux.create {
  queryStream(query) { result ->
    if (!result.succeeded())
      it.error(result.cause())
    else result.result().apply {
      resultSetClosedHandler {
        moreResults()
      }.handler { row ->
        it.next(transformer(row))
      }.endHandler { _ ->
        it.complete()
      }
    }
  }
}

/**
 * fetch caps the batch size read from the cursor per round. Closing the connection in onDispose
 * covers completion, error and cancellation alike.
 */
fun <T> Pool.reactiveQueryStream(
  query: String,
  tuple: Tuple,
  fetch: Int = 50,
  transformer: (Row) -> T
): Flux<T> = Flux.create { emitter ->
  this.getConnection()
    .onSuccess { sqlConnection ->
      emitter.onDispose { sqlConnection.close() }
      sqlConnection.prepare(query) {
        // A failed prepare ends the Flux with its cause, and no transaction is started.
        if (it.failed()) return@prepare emitter.error(it.cause())
        val pq: PreparedStatement = it.result()

        // The cursor is opened inside this transaction, and recursiveRead commits it once reading
        // ends.
        sqlConnection.begin()
          .onSuccess { tx ->
            val cursor: Cursor = pq.cursor(tuple)
            recursiveRead(
              logger = LoggerFactory.getLogger(Pool::class.java),
              cursor = cursor,
              fetch = fetch,
              emitter = emitter,
              tx = tx,
              transformer = transformer
            )
          }
          .onFailure(emitter::error)
      }
    }
    .onFailure(emitter::error)
}

/**
 * Reads one batch and emits it, then either finishes or schedules the next read from within the
 * read callback.
 */
private fun <T> recursiveRead(
  logger: Logger,
  cursor: Cursor,
  fetch: Int,
  emitter: FluxSink<T>,
  tx: Transaction,
  transformer: (Row) -> T
) {
  // Demand is a Long and is Long.MAX_VALUE for unbounded subscribers, so it is clamped to Int
  // before use.
  val requestedFromDownstream = min(emitter.requestedFromDownstream(), Int.MAX_VALUE.toLong()).toInt()
  logger.info(" --- requestedFromDownstream {}", requestedFromDownstream)
  // With fetch 50, a demand of 10 gives 10, a demand of 0 gives 1, and unbounded demand gives 50.
  val dataToFetch = max(1, min(fetch, requestedFromDownstream))

  logger.info(" --- fetching stream {}", dataToFetch)

  cursor.read(dataToFetch) {
    if (it.succeeded()) {
      val rows = it.result()
      for (row in rows) {
        emitter.next(transformer(row))
      }
      //if no records left in cursor or stream is canceled (aka client won't wait for any new records) then finish
      if (!cursor.hasMore() || emitter.isCancelled) {
        logger.info(" --- query has no more records or stream is canceled")
        tx.commit()
        emitter.complete()
      } else {
        //otherwise read the next batch
        recursiveRead(logger, cursor, fetch, emitter, tx, transformer)
      }
    } else {
      // A failed read is reported without a commit, and the connection is then closed by the
      // onDispose hook.
      emitter.error(it.cause())
    }
  }
}
