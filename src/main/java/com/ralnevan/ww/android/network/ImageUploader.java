package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads a user's image: a multipart POST of the file (as "avatar") to {@code <url>/<userId>}.
 */
public class ImageUploader {
    private final RequestSender client;
    private final String userId;
    private final File file;
    private final JsonResponseHandler handler;

    public ImageUploader(RequestSender client, String userId, File file, JsonResponseHandler handler) {
        this.client = client;
        this.userId = userId;
        this.file = file;
        this.handler = handler;
    }

    public void upload() {
        // Reports to the handler given to the constructor.
        upload(handler);
    }

    /** A file that can't be read is a network failure of the handler, with nothing sent. */
    public void upload(JsonResponseHandler handler) {
        RequestParams params = new RequestParams();
        try {
            // A file that can't be opened sends nothing. The handler gets onNetworkFailure with
            // null content.
            params.put("avatar", file);
        } catch (FileNotFoundException e) {
            handler.onNetworkFailure(e, null);
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        // userId "42" gives the path "/42" under the client's URL.
        request.setPath("/" + userId);
        request.setBody(params);
        client.send(request, handler);
    }
}
