/*
 * Algorithm-server replacement: one path of the stand-in algorithm server. A handler gets the parsed JSON
 * body of a POST and returns the "data" of the answer; it throws AlgoException for bad input.
 */
package algo;

import com.alibaba.fastjson.JSONObject;

public interface AlgoHandler {

    Object handle(JSONObject request) throws AlgoException;
}
