/*
 * Builds custom templates for other tests the way a user would, by scripting the template list and
 * wizard through a Runner, and assembles Runner steps as JSON objects. Each create call leaves one
 * shown record and one bound record for the given name, with the table head, the reference info
 * and the tag info defined here.
 */
package kd.ai.cvp.plugin;

import java.io.IOException;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;
import runner.Runner;

/**
 * Test helper: custom templates made through the template list and its wizard, as a user makes them.
 */
public final class Templates {
    /** Anchors and recognition areas (two fields and a table) as the wizard's custom controls post them. */
    static final String RENFENCE = "{\"anchor\":[{\"text\":\"合同\"}],\"referenceData\":[{\"key\":\"合同编号\"}]}";
    /**
     * Holds the recognition areas and the table as the recognition page posts them; its table
     * columns match the table head that create sets.
     */
    static final String TAGINFO = "{\"distinguishData\":{},\"distinguishPos\":{\"recognitionArea\":["
            + "{\"fieldName\":\"合同编号\",\"x\":40,\"y\":30,\"width\":900,\"height\":80},"
            + "{\"fieldName\":\"甲方\",\"x\":40,\"y\":110,\"width\":900,\"height\":80}],"
            + "\"table\":[{\"tableName\":\"明细\",\"tableListName\":[\"品名\",\"数量\"]}]}}";

    private Templates() {
    }

    /**
     * Arguments alternate between String keys at even positions and their values, so an odd count
     * throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException; for
     * example, step("set", "name", "value", "x") gives {"set":"name","value":"x"}.
     */
    public static JSONObject step(Object... keysAndValues) {
        // The ordered JSONObject keeps the keys in the order they were given.
        JSONObject step = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            step.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return step;
    }

    /** An upload step of a generated file into a custom control; $url and the like then stand for it. */
    public static JSONObject upload(String name, byte[] file) throws IOException {
        return step("upload", TestFiles.file(name, file), "into", "customtda");
    }

    /** Opens the wizard from the template list, fills the basic info and walks through to the test page. */
    static void create(Runner runner, String name) throws IOException {
        runner.run("{list:'cvp_template'}");
        runner.run("{op:'new'}");
        runner.run("{child:true}");
        runner.run(step("set", "name", "value", name));
        runner.run(step("set", "temptablehead", "value", "[\"品名\",\"数量\"]"));
        runner.run(step("upload", TestFiles.file("t.png", TestFiles.png("合同编号：HT-1", "甲方：星河科技")), "into", "templateimg"));
        // The first next saves the basic page; the second next and the bnextReference event move
        // past the reference page and store RENFENCE.
        runner.run("{click:'btnnext'}");
        runner.run("{click:'btnnext'}");
        runner.run(step("custom", "customrenfence", "event", "bnextReference", "args", RENFENCE));
        runner.run("{click:'btnnext'}");
        // The bnextDistinguish event stores TAGINFO and creates the bound record before the wizard
        // is closed.
        runner.run(step("custom", "customdistinguish", "event", "bnextDistinguish", "args", TAGINFO));
        runner.run("{close:true}");
    }
}
