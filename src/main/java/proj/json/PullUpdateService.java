/*
 * Reads an update response stream to its end and turns it into an UpdateElement. The data object
 * is read only when the "ret" field is 0. Its client version is stored, and one FileElement is
 * built per array entry, each tagged with the single type string found in the data object.
 * Malformed JSON is printed and yields an UpdateElement with no files, which isNeedUpdate reports
 * as needing no update.
 */
package proj.json;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 解析更新信息json
 *
 */
public class PullUpdateService {
	
	public static UpdateElement parse(InputStream is) throws Exception {
		byte[] buffer = new byte[1024];
		int count = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((count = is.read(buffer)) != -1) {
			bos.write(buffer, 0, count);
		}
		// Bytes are decoded with the platform default charset.
		String jsonString = bos.toString();
		
		UpdateElement update = new UpdateElement();  
		FileElement file = null;
		JsonParser parser = new JsonParser();

		try {
			Log.i("JSON PARSE", jsonString);
			JsonObject jsonData = (JsonObject) parser.parse(jsonString);
			if (jsonData.get(UpdateElement.RET_CODE).getAsInt() == 0) {
				JsonObject data = jsonData.get(UpdateElement.INFO_DATA).getAsJsonObject();
				String strTag = data.get(UpdateElement.RES_TYPE).getAsString();
				int iClientVersion = data.get(UpdateElement.CLIENT_VERSION).getAsInt();
				update.setClientVersion(iClientVersion);
				JsonArray infoData = data.get(UpdateElement.RES_ARRAY)
						.getAsJsonArray();
				for (int i = 0; i < infoData.size(); ++i) {
					file = new FileElement();
					JsonObject fileInfo = infoData.get(i).getAsJsonObject();
					file.setVersion(fileInfo.get(FileElement.VERSION).getAsInt());
					file.setUrl(fileInfo.get(FileElement.URL).getAsString());
					// Every file in the array gets the same type, read once from the data object's
					// type key.
					file.setType(strTag);
					update.addFiles(file);
				}
			}
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		return update;
	}
}
