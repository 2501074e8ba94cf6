package app.record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.message.FileIdException;
import app.plugin.request.ProtocolVersion;
import app.plugin.spec.ParamSpec;

/**
 * A file entry of the backend's synchronize answer: the file (CardRecord's keys), its metadata
 * parameters under "metadata" / "meta" and its target plugin under "targetPlugin", as in the
 * SDK's own file storage form (SdkFile).
 */
public class RecordRequest {

    private static final String metadataKey = "metadata";
    private static final String metaKey = "meta";
    private static final String targetPluginKey = "targetPlugin";

    private CardRecord record;
    private List<ParamSpec> paramSpecs;
    private boolean metadataValid;
    /**
     * Stays unknown when targetPlugin is absent or names no ProtocolVersion constant.
     */
    private ProtocolVersion protocolType = ProtocolVersion.unknown;

    /**
     * Instances come only from fromJson.
     */
    private RecordRequest() {
    }

    /**
     * Metadata that cannot be read does not refuse the entry: its parameters are then reported
     * as not valid.
     */
    public static RecordRequest fromJson(JSONObject json) throws FileIdException, JSONException {
        RecordRequest request = new RecordRequest();
        // The file part is strict: an entry that CardRecord.fromJson refuses fails as a whole.
        request.record = CardRecord.fromJson(json);

        if (json.has(metadataKey)) {
            // The list is created before parsing, so a failed read leaves a partly filled list
            // with metadataValid false.
            request.paramSpecs = new ArrayList<>();
            try {
                JSONArray meta = json.getJSONObject(metadataKey).getJSONArray(metaKey);
                for (int i = 0; i < meta.length(); i++) {
                    request.paramSpecs.add(ParamSpec.fromJson(meta.getJSONObject(i)));
                }
                // Set only after every parameter has parsed. Without a metadata key it stays false
                // and paramSpecs stays null.
                request.metadataValid = true;
            } catch (JSONException e) {
                request.metadataValid = false;
            }
        }

        // A missing key matches no constant, so the default remains.
        String target = json.optString(targetPluginKey);
        for (ProtocolVersion candidate : ProtocolVersion.values()) {
            if (candidate.name().equals(target)) {
                request.protocolType = candidate;
            }
        }
        return request;
    }

    public CardRecord getRecord() {
        return record;
    }

    /**
     * Null when the entry carries no metadata.
     */
    public List<ParamSpec> getParamSpecs() {
        return paramSpecs;
    }

    public boolean isMetadataValid() {
        return metadataValid;
    }

    public ProtocolVersion getProtocolType() {
        return protocolType;
    }
}
