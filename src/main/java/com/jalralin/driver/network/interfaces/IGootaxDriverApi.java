/*
 * Declares the server endpoints the driver app calls, as synchronous Retrofit 1 methods that each
 * return the raw Response, so callers parse the body themselves. A RoboSpice request class gets
 * the generated implementation through getService(), signs its parameter map with RequestSigner,
 * and passes the signature, fixed header values and the same map into one of these methods. GET
 * methods turn the map into URL query parameters through @QueryMap. Form POST methods send it as
 * an urlencoded body through @FieldMap, and the one multipart method sends named parts plus a
 * file. Every header is a plain String parameter, so the compiler cannot catch values passed in
 * the wrong order.
 */
package com.jalralin.driver.network.interfaces;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * Every method except authWorker starts with the same five headers: signature, worker-device,
 * lang, User-Agent and Connection. Some methods add Request-Id, version or both, and where these
 * extra headers sit differs between methods. A call copied from one endpoint can therefore compile
 * against another while putting a value under the wrong header.
 */
public interface IGootaxDriverApi {

    /**
     * Form POST. The map is written as urlencoded body fields, while the signature travels
     * separately as a header; WorkerReportRequest computes that signature from the same map it
     * passes here. A version header follows Connection, and there is no Request-Id.
     */
    @FormUrlEncoded
    @POST("/v3/api/worker_report")
    Response getWorkerReport(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * Same header layout as getWorkerReport: the five common headers, then version.
     * WorkerStatisticRequest fills version with a fixed literal rather than the app's versionCode.
     */
    @FormUrlEncoded
    @POST("/v3/api/worker_statistic")
    Response getWorkerStatistic(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * Carries Request-Id before Connection and has no version header. RefillAccountRequest
     * therefore passes requestId and then "Keep-Alive", in that order.
     */
    @FormUrlEncoded
    @POST("/v3/api/refill_account")
    Response refillAccount(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Request-Id") String requestId,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * Same layout as refillAccount: Request-Id comes before Connection, there is no version
     * header, and the card data goes in the form body.
     */
    @FormUrlEncoded
    @POST("/v3/api/create_bank_card")
    Response createBankCard(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Request-Id") String requestId,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * Differs from createBankCard only in its path; the header order, Request-Id before
     * Connection, is identical.
     */
    @FormUrlEncoded
    @POST("/v3/api/create_profit_bank_card")
    Response createProfitBankCard(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Request-Id") String requestId,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * This and deleteProfitBankCard below keep the refillAccount order, Request-Id then
     * Connection, with no version header.
     */
    @FormUrlEncoded
    @POST("/v3/api/delete_bank_card")
    Response deleteBankCard(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Request-Id") String requestId,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/v3/api/delete_profit_bank_card")
    Response deleteProfitBankCard(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Request-Id") String requestId,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * Here the order flips: Connection comes before Request-Id, and version follows last. That is
     * why SetOrderStatusRequest passes "Keep-Alive", then requestId, then its version literal.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_order_status")
    Response setOrderStatus(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("Request-Id") String requestId,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * Shares setOrderStatus's layout: Connection, Request-Id, version, in that order, then the
     * form fields.
     */
    @FormUrlEncoded
    @POST("/v3/api/update_order")
    Response updateOrder(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("Request-Id") String requestId,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * Same Connection, Request-Id, version order as updateOrder; swapping the two middle String
     * arguments would still compile.
     */
    @FormUrlEncoded
    @POST("/v3/api/update_order_cost")
    Response updateOrderCost(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("Request-Id") String requestId,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * Only the five common headers; the route goes in the form body, unlike SetOrderRouteFile,
     * which uploads it as a file.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_order_route")
    Response setOrderRoute(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * Multipart POST. Order, tenant and worker identifiers go as separate string parts and the
     * route as a file part, so no parameter map is sent. SetOrderRouteFileRequest signs its whole
     * map but transmits only these three values from it, plus the file.
     */
    @Multipart
    @POST("/v3/api/set_order_route_file")
    Response SetOrderRouteFile(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Part("order_id") String orderId,
            @Part("tenant_login") String tenantLogin,
            @Part("worker_login") String workerLogin,
            @Part("order_route") TypedFile orderRoute);

    /**
     * GET: the map becomes URL query parameters, not a body. Only the five common headers are
     * sent, with no Request-Id or version.
     */
    @GET("/v3/api/get_bank_cards")
    Response getBankCards(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @QueryMap Map<String, String> params);

    /**
     * Same layout as getBankCards, on its own path.
     */
    @GET("/v3/api/get_profit_bank_cards")
    Response getProfitBankCards(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @QueryMap Map<String, String> params);

    /**
     * The only card endpoint that carries both Request-Id, placed before Connection as in
     * refillAccount, and a trailing version header.
     */
    @FormUrlEncoded
    @POST("/v3/api/check_bank_card")
    Response checkBankCard(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Request-Id") String requestId,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * GET with version after Connection; the parameters travel in the query string.
     */
    @GET("/v3/api/get_worker_profile")
    Response getWorkerProfile(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    /**
     * GET with only the five common headers.
     */
    @GET("/v3/api/get_parkings_list")
    Response getParkingsList(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @QueryMap Map<String, String> params);

    /**
     * Form POST with only the five common headers, with no Request-Id or version.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_parking_queue")
    Response setParkingQueue(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * GET with a version header after Connection.
     */
    @GET("/v3/api/get_worker_positions")
    Response getWorkerPositions(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    /**
     * Form POST with version after Connection; its fields go in the body rather than the URL.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_worker_position")
    Response setWorkerPosition(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * Form POST with only the five common headers.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_worker_state")
    Response setWorkerState(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * This method and the three order-listing GETs that follow share one layout: the five common
     * headers, then version, then query parameters.
     */
    @GET("/v3/api/get_own_orders")
    Response getOwnOrders(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    @GET("/v3/api/get_order_for_id")
    Response getOrderForId(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    @GET("/v3/api/get_orders_open_list")
    Response getOrdersOpenList(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    @GET("/v3/api/get_orders_pretime_list")
    Response getOrdersPretimeList(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    /**
     * Form POST with only the five common headers; unsetSignalSos below mirrors it on its own
     * path.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_signal_sos")
    Response setSignalSos(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/v3/api/unset_signal_sos")
    Response unsetSignalSos(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * Form POST with version after Connection.
     */
    @FormUrlEncoded
    @POST("/v3/api/clear_information_after_worker_delete")
    Response clearInformationAfterWorkerDelete(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * Form POST with only the five common headers.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_order_raw_calc")
    Response setOrderRawCalc(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @FieldMap Map<String, String> params);

    /**
     * GET with version after Connection; its parameters go in the query string.
     */
    @GET("/v3/api/get_request_result")
    Response getRequestResult(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    /**
     * Form POST with version; endWork below has the identical header layout.
     */
    @FormUrlEncoded
    @POST("/v3/api/worker_start_work")
    Response startWork(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/v3/api/worker_end_work")
    Response endWork(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * This GET and getWorkerBalance below both send version after Connection.
     */
    @GET("/v3/api/get_worker_cities")
    Response getWorkerCities(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    @GET("/v3/api/get_worker_balance")
    Response getWorkerBalance(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @QueryMap Map<String, String> params);

    /**
     * Form POST with version; SetCarMileageRequest fills that header with a fixed literal.
     */
    @FormUrlEncoded
    @POST("/v3/api/set_car_mileage")
    Response setCarMileage(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,
            @Header("version") String version,

            @FieldMap Map<String, String> params);

    /**
     * GET with only the five common headers and no version.
     */
    @GET("/v3/api/get_confidential_page")
    Response getConfidentialPage(
            @Header("signature") String signature,
            @Header("worker-device") String workerDevice,
            @Header("lang") String lang,
            @Header("User-Agent") String userAgent,
            @Header("Connection") String connection,

            @QueryMap Map<String, String> params);

    /**
     * The only method with no header parameters: no signature, device, language or User-Agent
     * header is set, and the query map is all the caller supplies.
     */
    @GET("/v3/api/auth_worker")
    Response authWorker(@QueryMap Map<String, String> params);
}
