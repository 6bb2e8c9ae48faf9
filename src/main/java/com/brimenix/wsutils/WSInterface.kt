package com.brimenix.wsutils

import com.google.gson.JsonElement
import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * WebService interface for All API calls
 */
interface WSInterface {

    //Get auth token
    @POST("/oauth2/token") fun loginOrGetAuthToken(
            @Query(value = "cid") cid: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Create user profile for a device
    @POST("/users/{userId}/devices/{deviceId}/profiles") fun createUserProfile(
            @Path(value = "userId") userId: String,
            @Path(value = "deviceId") deviceId: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Validate OTP for forgot password
    @PUT("/consumers/vcode/forgotpassword") fun validateForgotPasswordOtp(
            @Query(value = "phone", encoded = true) phone: String,
            @Body params: RequestBody
    ): Call<Void>

    //Resend OTP for forgot password
    @GET("/consumers/vcode/resend") fun resendOtpForgotPwd(
            @QueryMap(encoded = true) params: HashMap<String, String>
    ): Call<JsonElement>

    //Create new Appointment
    @POST("/customerFamilyOrderByAgent/{orderId}") fun createNewOrder(
            @Path(value = "orderId") orderId: String,
            @QueryMap(encoded = true) params: HashMap<String, String>
    ): Call<JsonElement>

    //Get All Appointment list from server
    @GET("/orderHeaders") fun getAllOrdersList(): Call<JsonElement>

    //Update Appointment
    @PUT("/orderHeaders/{id}") fun updateOrder(
            @Path(value = "id") orderId: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Get Appointment details
    @GET("/orderHeaders/{id}") fun getOrderDetails(@Path(value = "id") orderId: String)
            : Call<JsonElement>

    //Update Mobile status of the Appointment to change the Appointment status  in the mobile app
    @PUT("/orderHeaders/{id}/mobile") fun updateBarcode(
            @Path(value = "id") orderId: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Update Mobile status of the Appointment to change the Appointment status in the backend
    @PUT("/orderHeaders/{id}/updateStatus") fun updateOrderBackendStatus(
            @Path(value = "id") orderId: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Update barcode of an inventory item of the Appointment
    @PUT(
            "/order/{id}/inventory/{inventoryId}/updateBarcode"
    ) fun updateBarcodeForInventory(
            @Path(value = "id") orderId: String,
            @Path(value = "inventoryId") inventoryId: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Create new Patient
    @POST("/consumers") fun createConsumer(@Body params: RequestBody): Call<JsonElement>

    //Upload attachment
    @POST("/attachment") fun addAttachmentToOrder(@Body filePart: MultipartBody)
            : Call<JsonElement>

    //Create new Tracking location
    @POST("/agent-tracking") fun createNewAgentLocation(@Body params: RequestBody)
            : Call<JsonElement>

    //Update Tracking location
    @PUT("/agent-tracking/{trackingId}") fun updateAgentLocation(
            @Path(value = "trackingId") trackingId: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Get settings from the server
    @POST("/settings") fun getSettings(@Body params: RequestBody): Call<JsonElement>

    //Resend OTP for User
    @GET("/consumers/{consumerId}/vcode") fun resendOtp(
            @Path(value = "consumerId") consumerId: String,
            @QueryMap(encoded = true) params: HashMap<String, String>
    ): Call<JsonElement>

    //Create family member of a customer
    @POST("/customerFamilyAddByAgent/{customerId}") fun createFamilyMember(
            @Path(value = "customerId") customerId: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //User login
    @POST("/login") fun userLogin(@Body params: RequestBody): Call<JsonElement>

    //Validate OTP to verify the phone number
    @POST("/consumers/{consumerId}/vcode/{code}") fun validateOtp(
            @Path(value = "consumerId") consumerId: String,
            @Path(value = "code") code: String,
            @Body params: RequestBody
    ): Call<JsonElement>

    //Get Customer dtails
    @GET("/customers/{id}") fun getCustomerDetails(
            @Path(value = "id") customerId: String
    ): Call<JsonElement>

    //Get List of Customers
    @GET("/agentCustomers") fun getCustomerFamilyList(@Query(value = "id") id: String)
            : Call<JsonElement>

    //Add product to an order
    @POST("/orders/{orderId}/add") fun addProduct(@Path(value = "orderId") orderId: String, @Body params: RequestBody): Call<JsonElement>

    //Remove product from an order
    @DELETE("/orders/{orderId}/products/{orderProductId}") fun deleteProductFromOrder(
            @Path(value = "orderId") orderId: String,
            @Path(value = "orderProductId") orderProductId: String
    ): Call<JsonElement>

    //Add product to an appointment by agent
    @GET("/addProductByAgent/{orderId}") fun addProductToOrder(
            @Path(value = "orderId") orderId: String,
            @Query(value = "productId") productId: String,
            @Query(value = "catalogId") catalogId: String,
            @Query(value = "selling") sellingPrice: String
    ): Call<JsonElement>

    //Update collected payment status in appointment
    @GET("/paymentAgentApp/{orderId}") fun updatePayment(
            @Path(value = "orderId") orderId: String,
            @Query(value = "type") type: String,
            @Query(value = "amount") amount: String
    ): Call<JsonElement>

    //Create new customer
    @POST("/clients") fun createClient(@Body params: RequestBody): Call<JsonElement>

    //Get orders of the agent filtered by year and month
    @GET("/agents/{agentId}/orders") fun getOrdersForAgent(
            @Path(value = "agentId") userId: String,
            @Query(value = "year") year: String,
            @Query(value = "month") month: String
    ): Call<JsonElement>

    //Get orders of the agent
    @GET("/agents/{agentId}/orders") fun getOrdersForAgent(@Path(value = "agentId") userId: String)
            : Call<JsonElement>

    //Search products with the text we typed in the search hint
    @GET("/agentSearch") fun searchProducts(
            @Query(value = "locationId") locationId: String, @Query(value = "search") search: String
    ): Call<JsonElement>

    //Get Featured Packages from the server
    @GET("/custApp/Package/Featured") fun getFeaturedProducts(
            @Query(value = "locationId") locationId: String
    ): Call<JsonElement>

    //Get best sellers from the server
    @GET("/custApp/BestSeller/Featured") fun getFeaturedDiagnosticTests(
            @Query(value = "locationId") locationId: String
    ): Call<JsonElement>
}
