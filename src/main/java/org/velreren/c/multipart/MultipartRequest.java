/*
 * Builds a multipart/form-data OkHttp body from the MultipartParams collected through the Builder.
 * File parts come first, each typed with the request's content type, and the plain form fields
 * follow them.
 */
package org.velreren.c.multipart;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.velreren.net2.request.BaseRequest;

/**
 * Request object of multipart request, mainly used for file upload.
 */

public class MultipartRequest extends BaseRequest<MultipartParams> {

    public MultipartRequest(Builder builder) {
        this.params = builder.params;
        this.bodyText = "";
        // The file parts below take their media type from getContentType().
        this.contentType = "application/octet-stream";
    }


    @Override
    public RequestBody buildBody() {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        List<MultipartParams.FilePart> fileParts = params.getParts();
        if (fileParts != null && fileParts.size() > 0) {
            for (MultipartParams.FilePart part : fileParts) {
                RequestBody body;
                String partName;
                String fileName;
                // A part with neither a file nor bytes is skipped, so calling Builder.addFile with
                // a null file adds nothing to the body.
                if (part.file != null) {
                    partName = part.name;
                    fileName = part.fileName;
                    body = RequestBody.create(MediaType.parse(getContentType()), part.file);
                } else if (part.bytes != null) {
                    partName = part.name;
                    fileName = part.fileName;
                    body = RequestBody.create(MediaType.parse(getContentType()), part.bytes);
                } else {
                    // empty
                    continue;
                }
                multipartBuilder.addFormDataPart(partName, fileName, body);
            }
        }

        // add the other params
        Map<String, String> formParams = params.getParams();
        if (formParams != null && formParams.size() > 0) {
            // Fields follow HashMap order, not the order in which they were added.
            for (String name : formParams.keySet()) {
                multipartBuilder.addFormDataPart(name, formParams.get(name));
            }
        }
        return multipartBuilder.build();
    }


    public static class Builder {
        private MultipartParams params = new MultipartParams();

        public Builder addParam(String name, String cont) {
            // TextUtils.isEmpty is true for null or an empty string, so a field with a missing
            // name or content is dropped without notice; for example, addParam("id", "") adds
            // nothing.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(cont)) {
                params.addParam(name, cont);
            }
            return this;
        }

        public Builder addFile(String name, String fileName, File file) {
            // Unlike addParam, no checks are made here; a null file is only filtered out when the
            // body is built.
            params.addFile(name, fileName, file);
            return this;
        }

        public MultipartRequest build() {
            return new MultipartRequest(this);
        }
    }
}
