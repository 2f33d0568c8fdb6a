/*
 * Declares Retrofit calls: a form-encoded POST that fetches a book file with user, key and
 * signature fields, and a GET whose full URL the caller supplies.
 */
package unnamed;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface BookApi {

    @FormUrlEncoded
    @POST("api/getbookfile")
    Call<ResponseBody> getBookFile(@Field("username") String username, @Field("book_id") String bookId, @Field("login_key") String loginKey, @Field("api_signature") String signature);

    @GET
    Call<SectionsResponse> getSections(@Url String url);
}
