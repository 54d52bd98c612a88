/*
 * Turns an XML session asset into a metadata head plus a tree of definition nodes, and expands
 * that tree into either a flat, timed list of moves for playback or a list of print layout items.
 * `load` keeps the most recently parsed definition behind a soft reference and falls back to
 * `loadXML`, which builds the head and, when asked, parses the body recursively with
 * `readXMLDefinitionNodesArray`. Expansion walks the node list in document order while one-element
 * arrays carry the current side, breath duration, dynamic state and pending music or tempo node
 * from one node to the next. Node order therefore matters: a hold adjusts the entry produced just
 * before it, and tempo, side and state nodes affect only the nodes after them. The same tree can
 * be written back to a DOM in the asset format and sent to the log line by line.
 */
package com.pelvevik.yoga.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;
import com.pelvevik.yoga.model.types.DynamicState;
import com.pelvevik.yoga.model.types.HoldPhrase;
import com.pelvevik.yoga.model.types.SessionDefinitionDurationType;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.model.types.StyleType;
import com.pelvevik.yoga.util.Objects;
import com.pelvevik.yoga.util.Parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances are built only through `loadXML`, and their head, node list and preferred background
 * are final fields set once by the private constructor.
 */
public class SessionDefinition {
    /**
     * Breath length in seconds used until a tempo node changes it; hold counts are multiplied by
     * it, so a pose held 3 counts lasts 15 seconds at this default.
     */
    private static final float TIME_DURATION_PER_MOVE = 5;

    /**
     * Name of the asset behind the cached definition below; `load` compares it with the requested
     * name before using the cache.
     */
    private static String lastSessionDefinitionName = null;
    /**
     * Soft reference so the collector may drop the cached definition under memory pressure; `load`
     * then parses the asset again.
     */
    private static SoftReference<SessionDefinition> lastSessionDefinition = null;

    private final SessionDefinitionHead head;
    /**
     * Top-level definition nodes in document order; loops and difficulty blocks hold their own
     * nested lists.
     */
    private final List<SessionDefinitionNode> nodes;
    /**
     * Background named by the body's `preferredBackgroundName` attribute, used when
     * `createSession` is given no background name.
     */
    private final String preferredBackgroundName;

    private SessionDefinition(SessionDefinitionHead head, List<SessionDefinitionNode> nodes,
                              String preferredBackgroundName) {
        this.head = head;
        this.nodes = nodes;
        this.preferredBackgroundName = preferredBackgroundName;
    }

    public SessionDefinitionHead getHead() {
        return head;
    }

    /**
     * Builds a playable session by running every top-level node's `createSessionRecurse` against
     * shared accumulators, then optionally stretches variable holds so the total matches the
     * requested duration. `repetitionOption` of zero or more selects the entry of each hold and
     * loop count array directly; a negative value makes them use the duration's ordinal instead.
     * The songs list and its start indices are filled by music nodes and handed to the `Session`
     * unchanged.
     */
    public Session createSession(Context context, String backgroundName, DurationType duration, int repetitionOption,
                                 DifficultyType difficulty, boolean padding) {
        // Receives one entry per pose or move node; hold nodes lengthen the last entry instead of
        // adding one.
        ArrayList<SessionMove> tempMoves = new ArrayList<SessionMove>();
        // Indices into `tempMoves` of entries whose hold count was "variable"; only the padding
        // step reads them.
        ArrayList<Integer> tempVariableHoldIndex = new ArrayList<Integer>();
        // One-element arrays act as mutable cells shared by the whole recursion, so a switch-side,
        // tempo or dynamic-state node changes what later siblings and nested nodes see.
        Side[] sidePointer = {Side.RIGHT};
        float[] breathDurationPointer = {TIME_DURATION_PER_MOVE};
        DynamicState[] dynamicStatePointer = {DynamicState.NORMAL};
        // Parallel lists: the song at position i starts at the move index stored at position i of
        // `tempSongsStartIndex`.
        ArrayList<MusicEntry> tempSongs = new ArrayList<MusicEntry>();
        ArrayList<Integer> tempSongsStartIndex = new ArrayList<Integer>();

        // Order matters: each node reads the shared side, tempo and state left by the nodes before
        // it.
        for (SessionDefinitionNode node : nodes) {
            node.createSessionRecurse(context, duration, repetitionOption, difficulty, sidePointer, breathDurationPointer, dynamicStatePointer, tempMoves, tempVariableHoldIndex, tempSongs, tempSongsStartIndex);
        }

        if (padding) {
            // Pad out the time difference by adding to the variable hold count
            if (tempVariableHoldIndex.size() > 0) {
                // Target length in seconds for the chosen duration option; the padding compares it
                // with the sum of all entry durations.
                float expectedDuration = duration.getDurationSeconds();
                float accumulatedDuration = 0;
                for (SessionMove move : tempMoves) {
                    float curDuration = move.getDurationSeconds();
                    accumulatedDuration += curDuration;
                }
                // A difference of exactly zero also takes the warning branch, so padding only ever
                // lengthens holds and never shortens them.
                if (expectedDuration - accumulatedDuration > 0) {
                    // The shortfall is split evenly, e.g. a 600 s target, 540 s accumulated and
                    // two variable holds gives each hold 30 extra seconds.
                    float addedDurationPerVariableHold = (expectedDuration - accumulatedDuration) / tempVariableHoldIndex.size();
                    for (Integer index : tempVariableHoldIndex) {
                        SessionMove move = tempMoves.get(index);
                        float oldDuration = move.getDurationSeconds();
                        float newDuration = oldDuration + addedDurationPerVariableHold;
                        move.setDurationSeconds(newDuration);
                    }
                } else {
                    // Reached when the built moves already meet or exceed the target; the session
                    // is returned without padding.
                    Log.w(getClass().getSimpleName(), "createSession - [" + duration + " Dur] Unnable to Pad!!!!  Accumulated duration is longer than expected duration");
                }
            } else {
                Log.w(getClass().getSimpleName(), "createSession - [" + duration + " Dur] Unnable to Pad!!!!  No variable holds found");
            }
        }

        // A null argument selects the definition's preferred background, so callers pass null to
        // use the asset's own choice.
        String resolvedBackgroundName = backgroundName == null ? preferredBackgroundName : backgroundName;
        Background background = PoseManager.getInstance(context).getBackground(resolvedBackgroundName);

        return new Session(background, tempMoves, tempSongs, tempSongsStartIndex);
    }

    /**
     * Builds a printable outline using the nodes' print pass instead of the playback pass. Besides
     * side, tempo and state, two extra cells hold the most recent music and tempo nodes so the
     * next pose or move item can be linked to them. Loops appear once with loop markers rather
     * than being unrolled.
     */
    public SessionPrintLayout createSessionPrintLayout(Context context, DurationType duration, int repetitionOption,
                                                       DifficultyType difficulty, boolean padding) {
        ArrayList<SessionPrintLayout.Item> tempItems = new ArrayList<SessionPrintLayout.Item>();
        ArrayList<Integer> tempVariableHoldIndex = new ArrayList<Integer>();
        Side[] sidePointer = {Side.RIGHT};
        float[] breathDurationPointer = {TIME_DURATION_PER_MOVE};
        DynamicState[] dynamicStatePointer = {DynamicState.NORMAL};
        // Set by a music node and cleared by the first pose or move item that takes it, so each
        // music node attaches to exactly one item.
        SessionDefinitionNode[] lastMusicNodePointer = {null};
        // Set by a tempo node and never cleared here, so every following item refers to the latest
        // tempo node.
        SessionDefinitionNode[] lastTempoNodePointer = {null};
        ArrayList<MusicEntry> tempSongs = new ArrayList<MusicEntry>();
        ArrayList<Integer> tempSongsStartIndex = new ArrayList<Integer>();

        // Each node starts at depth 0; loops raise the depth only for their own children.
        for (SessionDefinitionNode node : nodes) {
            node.createSessionPrintLayoutRecurseWithDuration(context, duration, repetitionOption, difficulty, sidePointer, breathDurationPointer, dynamicStatePointer, tempItems, tempVariableHoldIndex, tempSongs, tempSongsStartIndex, 0, lastMusicNodePointer, lastTempoNodePointer);
        }

        // Only the items list is passed on; the other accumulators exist because the shared node
        // signature requires them.
        return new SessionPrintLayout(tempItems);
    }

    /**
     * Returns the cached definition when the name matches and the soft reference still holds it;
     * otherwise parses head and body and replaces the cache. Before any load, both cache fields
     * are null, so even a null name that matches the null cached name falls through to a fresh
     * parse because the reference check fails.
     */
    public static SessionDefinition load(Context context, String assetName) {
        if (Objects.equal(assetName, lastSessionDefinitionName) && lastSessionDefinition != null) {
            SessionDefinition def = lastSessionDefinition.get();
            if (def != null) {
                return def;
            }
        }
        // A full parse including the body is cached; head-only results from `loadXML(..., false)`
        // never enter this cache.
        SessionDefinition def = loadXML(context, assetName, true);
        lastSessionDefinitionName = assetName;
        lastSessionDefinition = new SoftReference<SessionDefinition>(def);
        return def;
    }

    /**
     * Parses a session asset into a definition; with `includeBody` false only the head is read,
     * which gives the metadata without building the node tree. Parse and I/O exceptions are caught
     * and logged, and a definition holding whatever was read so far, with defaults elsewhere, is
     * still returned. Failed `Assert` calls throw a JUnit assertion error, which is an `Error`
     * rather than an `Exception`, so those pass through the catch and reach the caller.
     */
    static SessionDefinition loadXML(Context context, String assetName, boolean includeBody) {
        String sessionName = null;
        String sessionDescription = null;
        PrecisePose sessionCoverPose = null;
        StyleType sessionStyle = StyleType.UNKNOWN;
        SessionDefinitionDurationType sessionDurationType = SessionDefinitionDurationType.MINUTES;
        ArrayList<Float> sessionDurations = new ArrayList<Float>();
        ArrayList<DifficultyType> sessionDifficulties = new ArrayList<DifficultyType>();

        String preferredBackgroundName = null;
        ArrayList<SessionDefinitionNode> definitionNodes = new ArrayList<SessionDefinitionNode>();

        try {
            final Element sessionNode;

            // Lines are joined without their line breaks, so the truncated text is a single
            // string; if no line contains `</head>` the whole file is concatenated and parsed.
            if (!includeBody) {
                // Only read up to the end of the head and close the document there
                String xml = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));
                String line;
                while ((line = reader.readLine()) != null) {
                    int index = line.indexOf("</head>");
                    if (index != -1) {
                        // Appending `</head></session>` closes the cut-off document so it stays
                        // well-formed, assuming the root element is `session` and nothing else is
                        // left open at that point.
                        xml += line.substring(0, index) + "</head></session>";
                        break;
                    } else {
                        xml += line;
                    }
                }
                reader.close();

                // A plain DOM builder is used here because the text comes from a string instead of
                // the asset stream that `Parse.parseXML` reads.
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document dom = builder.parse(new InputSource(new StringReader(xml)));

                sessionNode = dom.getDocumentElement();
            } else {
                sessionNode = Parse.parseXML(context, assetName);
            }

            int version = Parse.parseInt(sessionNode.getAttribute("version"));

            // Without a head element every head field keeps its default: null name, description
            // and cover pose, UNKNOWN style, MINUTES and empty lists.
            Element headNode = (Element) Parse.getChild(sessionNode, "head");
            if (headNode == null) {
                Log.w("SessionDefinition", "No head node");
            } else {
                sessionName = Parse.getChildTextContent(headNode, "name");
                // Name and description are required; an empty or missing value stops the load with
                // an assertion error.
                Assert.assertFalse("SessionDefinition - No name in SessionDefinition file", Objects.isNullOrEmpty(sessionName));

                sessionDescription = Parse.getChildTextContent(headNode, "description");
                Assert.assertFalse("SessionDefinition - No description in SessionDefinition file", Objects.isNullOrEmpty(sessionDescription));

                // The cover pose is optional; when present, a missing name leaves the pose null
                // but a `PrecisePose` is still built with it.
                Element node = (Element) Parse.getChild(headNode, "pose");

                if (node == null) {
                    Log.w("SessionDefinition", "Pose node not found!");
                } else {
                    Pose pose = null;
                    Side side = Side.RIGHT;

                    String poseName = node.getAttribute("name");
                    if (Objects.isNullOrEmpty(poseName)) {
                        Log.w("SessionDefinition", "Pose \"name\" attribute is missing!");
                    } else {
                        pose = PoseManager.getInstance(context).getPose(poseName);
                    }

                    // Only the exact lowercase values "right" and "left" are recognised; anything
                    // else, including a missing attribute, keeps RIGHT and logs a warning.
                    String sideString = node.getAttribute("side");
                    if ("right".equals(sideString)) {
                        side = Side.RIGHT;
                    } else if ("left".equals(sideString)) {
                        side = Side.LEFT;
                    } else {
                        Log.w("SessionDefinition", "Pose \"side\" attribute is " + sideString);
                    }

                    sessionCoverPose = new PrecisePose(pose, side);
                }

                String styleString = Parse.getChildTextContent(headNode, "style");
                Assert.assertFalse("SessionDefinition - No style in SessionDefinition file", Objects.isNullOrEmpty(styleString));
                // Style matching ignores case, so "Yin" and "YIN" both map to YIN; the writer
                // below emits lowercase names that read back the same way.
                if ("vinyasa".equalsIgnoreCase(styleString)) {
                    sessionStyle = StyleType.VINYASA;
                } else if ("yin".equalsIgnoreCase(styleString)) {
                    sessionStyle = StyleType.YIN;
                } else if ("ashtanga".equalsIgnoreCase(styleString)) {
                    sessionStyle = StyleType.ASHTANGA;
                } else if ("power".equalsIgnoreCase(styleString)) {
                    sessionStyle = StyleType.POWER;
                } else if ("restorative".equalsIgnoreCase(styleString)) {
                    sessionStyle = StyleType.RESTORATIVE;
                } else {
                    // An unrecognised style fails the assertion and ends the load, since the error
                    // is not caught below.
                    Assert.assertTrue("SessionDefinition - Unknown difficulty type", false);
                }

                Element durationsNode = (Element) Parse.getChild(headNode, "durations");
                if (durationsNode == null) {
                    Log.w("SessionDefinition", "Pose durations not found!");
                } else {
                    String durationTypeString = durationsNode.getAttribute("type");
                    // A missing or empty type counts as minutes; an unknown type is only logged
                    // and also leaves MINUTES in place.
                    if ("minutes".equals(durationTypeString) || Objects.isNullOrEmpty(durationTypeString)) {
                        sessionDurationType = SessionDefinitionDurationType.MINUTES;
                    } else if ("repetitions".equals(durationTypeString)) {
                        sessionDurationType = SessionDefinitionDurationType.REPETITIONS;
                    } else {
                        Log.w("SessionDefinition", "Duration \"type\" attribute is: " + durationTypeString);
                    }

                    // Durations are kept in document order, one float per `duration` child, with
                    // no sorting or checks on their values.
                    for (Element durationNode : Parse.getChildElements(durationsNode, "duration")) {
                        sessionDurations.add(Parse.parseFloat(durationNode.getAttribute("value")));
                    }
                }

                Element difficultiesNode = (Element) Parse.getChild(headNode, "difficulties");
                if (difficultiesNode == null) {
                    Log.w("SessionDefinition", "Pose difficulties not found!");
                } else {
                    // Difficulties are collected in document order; `DifficultyType.parse` decides
                    // how each `value` attribute is read.
                    for (Element difficultyNode : Parse.getChildElements(difficultiesNode, "difficulty")) {
                        sessionDifficulties.add(DifficultyType.parse(difficultyNode.getAttribute("value")));
                    }
                }
            }

            // The body is skipped entirely for head-only loads, leaving the node list empty and
            // the preferred background null.
            if (includeBody) {
                Element bodyNode = (Element) Parse.getChild(sessionNode, "body");
                if (bodyNode == null) {
                    Log.w("SessionDefinition", "No body node");
                } else {
                    // The preferred background name is required whenever a body element exists.
                    preferredBackgroundName = bodyNode.getAttribute("preferredBackgroundName");
                    Assert.assertFalse("SessionDefinition - No preferredBackgroundName in SessionDefinition file", Objects.isNullOrEmpty(preferredBackgroundName));
                    final NodeList children = bodyNode.getChildNodes();
                    readXMLDefinitionNodesArray(context, children, definitionNodes);
                }
            }
        } catch (Exception ex) {
            // Covers I/O failures, XML syntax errors and casts of non-element children; the
            // partially filled values below are still used.
            Log.e("SessionDefinition", "XML Parse error", ex);
        }

        // The head is given -1 for its pose count; nothing in this method counts poses.
        int numberOfPoses = -1;

        final SessionDefinitionHead sessionDefinitionHead = new SessionDefinitionHead(sessionName, sessionDescription, sessionCoverPose, sessionStyle, sessionDurationType, sessionDurations, sessionDifficulties, numberOfPoses);
        return new SessionDefinition(sessionDefinitionHead, definitionNodes, preferredBackgroundName);
    }

    /**
     * Stored in a hold's count array when the asset says "variable"; no real count is written this
     * low, so hold nodes can tell it apart and register the hold for padding.
     */
    private static final int HOLD_ACTION_VARIABLE_VALUE = -100;

    /**
     * Maps one comma-separated entry of a hold count: the exact word "variable" becomes the
     * sentinel, and every other string goes through `Parse.parseInt`.
     */
    private static int getHoldCountValue(String countStr) {
        int value;
        if ("variable".equals(countStr)) {
            value = HOLD_ACTION_VARIABLE_VALUE;
        } else {
            value = Parse.parseInt(countStr);
        }
        return value;
    }

    /**
     * Converts the element children of one XML container into definition nodes and appends them to
     * the given list, recursing for loop bodies and difficulty branches. Element names are matched
     * ignoring case and unrecognised names are skipped silently. Most invalid nodes are logged and
     * dropped; hold and loop nodes with bad counts are logged but still added. The caller's list
     * is filled in place so nested calls can fill the list of their parent construct.
     */
    private static void readXMLDefinitionNodesArray(Context context, NodeList children, List<SessionDefinitionNode> tempDefinitionNodeArray) {
        final PoseManager poseManager = PoseManager.getInstance(context);

        // An empty child list, such as an empty loop or difficulty branch, is logged here and
        // leaves the target list unchanged.
        if (children != null && children.getLength() != 0) {
            for (int i = 0; i < children.getLength(); i++) {
                // Text and comment nodes between elements come through as non-element children and
                // are skipped.
                final Node childNode = children.item(i);
                if (!(childNode instanceof Element)) {
                    continue;
                }
                final Element child = (Element) childNode;
                if ("move".equalsIgnoreCase(child.getNodeName())) {
                    String moveName = child.getAttribute("name");
                    if (Objects.isNullOrEmpty(moveName)) {
                        Log.w("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid \"move\" node");
                    } else {
                        Move move = poseManager.getMove(moveName);
                        if (move == null) {
                            Log.w("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid \"move\" node.  Move " + moveName + " does not exist");
                        } else {
                            NodeMove newDefNode = new NodeMove(move);
                            tempDefinitionNodeArray.add(newDefNode);
                        }
                    }
                } else if ("hold".equalsIgnoreCase(child.getNodeName())) {
                    // Hold defaults differ from pose defaults: the phrase is HOLD and the count is
                    // audible unless the attributes say otherwise.
                    HoldPhrase holdPhrase = HoldPhrase.HOLD;
                    int[] counts = {-1};
                    boolean audibleCount = true;

                    String countNodeString = child.getAttribute("count");
                    if (!Objects.isNullOrEmpty(countNodeString)) {
                        // One count per duration or repetition option, e.g. "2,4,variable" becomes
                        // {2, 4, -100}; expansion picks an entry by option index and clamps to the
                        // last one.
                        String[] listCounts = countNodeString.split(",");
                        counts = new int[listCounts.length];
                        for (int j = 0; j < listCounts.length; ++j) {
                            counts[j] = getHoldCountValue(listCounts[j]);
                        }
                    }
                    // Only the first entry is checked for the -1 meaning "no count attribute", and
                    // the node is still added after the error is logged.
                    if (counts.length < 1 || counts[0] == -1) {
                        Log.e("SessionDefinition", "Invalid hold node count");
                    }

                    String phraseString = child.getAttribute("phrase");
                    if (!Objects.isNullOrEmpty(phraseString)) {
                        if ("hold".equals(phraseString)) {
                            holdPhrase = HoldPhrase.HOLD;
                        } else if ("rest".equals(phraseString)) {
                            holdPhrase = HoldPhrase.REST;
                        } else if ("soften".equals(phraseString)) {
                            holdPhrase = HoldPhrase.SOFTEN;
                        } else if ("none".equals(phraseString)) {
                            holdPhrase = HoldPhrase.NONE;
                        } else {
                            Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Unknown hold phrase: " + phraseString);
                        }
                    }

                    // `Boolean.parseBoolean` is true only for "true" in any letter case; any other
                    // non-empty text turns the audible count off.
                    String audibleCountString = child.getAttribute("audibleCount");
                    if (!Objects.isNullOrEmpty(audibleCountString)) {
                        audibleCount = Boolean.parseBoolean(audibleCountString);
                    }

                    NodeHold newDefNode = new NodeHold(counts, holdPhrase, audibleCount);
                    tempDefinitionNodeArray.add(newDefNode);
                } else if ("switchside".equalsIgnoreCase(child.getNodeName())) {
                    // With no `force` attribute the node toggles the current side; "right" or
                    // "left" pins it instead.
                    NodeSwitchSide.Action action = NodeSwitchSide.Action.SWITCH;

                    String forceString = child.getAttribute("force");
                    if (!Objects.isNullOrEmpty(forceString)) {
                        if ("right".equals(forceString)) {
                            action = NodeSwitchSide.Action.FORCE_RIGHT;
                        } else if ("left".equals(forceString)) {
                            action = NodeSwitchSide.Action.FORCE_LEFT;
                        } else {
                            Log.w("SessionDefinition", "readXMLDefinitionNodesArray error - Unknown switchside force type");
                        }
                    }
                    NodeSwitchSide newDefNode = new NodeSwitchSide(action);
                    tempDefinitionNodeArray.add(newDefNode);
                } else if ("loop".equalsIgnoreCase(child.getNodeName())) {
                    // Loop counts use the same comma-separated, per-option layout as hold counts
                    // but go straight through `Parse.parseInt`, so the word "variable" has no
                    // special meaning here.
                    int[] counts = {-1};
                    boolean switchSide = false;

                    String countNodeString = child.getAttribute("count");
                    if (!Objects.isNullOrEmpty(countNodeString)) {
                        String[] listCounts = countNodeString.split(",");
                        counts = new int[listCounts.length];
                        for (int j = 0; j < listCounts.length; ++j) {
                            counts[j] = Parse.parseInt(listCounts[j]);
                        }
                    }
                    if (counts.length < 1 || counts[0] == -1) {
                        Log.e("SessionDefinition", "Invalid hold node count");
                    }

                    String switchSideString = child.getAttribute("switchside");
                    if (!Objects.isNullOrEmpty(switchSideString)) {
                        switchSide = Parse.parseBoolean(switchSideString);
                    }
                    // The loop body is parsed into its own list, so nested loops and difficulty
                    // blocks inside it recurse to any depth.
                    final NodeList nestedChildren = child.getChildNodes();
                    List<SessionDefinitionNode> nestedDefinitionNodeMutableArray = new ArrayList<SessionDefinitionNode>();
                    readXMLDefinitionNodesArray(context, nestedChildren, nestedDefinitionNodeMutableArray);
                    // A loop whose body yields no valid nodes is dropped, so expansion never sees
                    // an empty loop from an asset.
                    if (nestedDefinitionNodeMutableArray.size() == 0) {
                        Log.w("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid loop node");
                    } else {
                        NodeLoop newDefNode = new NodeLoop(counts, nestedDefinitionNodeMutableArray, switchSide);
                        tempDefinitionNodeArray.add(newDefNode);
                    }
                } else if ("difficulty".equalsIgnoreCase(child.getNodeName())) {
                    // Each branch is parsed independently; only the beginner branch is required,
                    // and empty intermediate or expert branches fall back to easier ones during
                    // expansion.
                    ArrayList<SessionDefinitionNode> beginnerArray = new ArrayList<SessionDefinitionNode>();
                    ArrayList<SessionDefinitionNode> intermediateArray = new ArrayList<SessionDefinitionNode>();
                    ArrayList<SessionDefinitionNode> expertArray = new ArrayList<SessionDefinitionNode>();

                    Node difficultyNode = Parse.getChild(child, "beginner");
                    if (difficultyNode != null) {
                        final NodeList nestedChildren = difficultyNode.getChildNodes();
                        readXMLDefinitionNodesArray(context, nestedChildren, beginnerArray);
                    }

                    difficultyNode = Parse.getChild(child, "intermediate");
                    if (difficultyNode != null) {
                        final NodeList nestedChildren = difficultyNode.getChildNodes();
                        readXMLDefinitionNodesArray(context, nestedChildren, intermediateArray);
                    }

                    difficultyNode = Parse.getChild(child, "expert");
                    if (difficultyNode != null) {
                        final NodeList nestedChildren = difficultyNode.getChildNodes();
                        readXMLDefinitionNodesArray(context, nestedChildren, expertArray);
                    }

                    // Without beginner nodes the whole difficulty block is dropped, even if other
                    // branches have content.
                    if (beginnerArray.size() == 0) {
                        Log.w("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid \"difficulty\" node");
                    } else {
                        NodeDifficulty newDefNode = new NodeDifficulty(beginnerArray, intermediateArray, expertArray);
                        tempDefinitionNodeArray.add(newDefNode);
                    }
                } else if ("dynamicstate".equalsIgnoreCase(child.getNodeName())) {
                    // A missing `state` attribute produces a node that resets to NORMAL; an
                    // unknown value is logged and also gives NORMAL.
                    DynamicState state = DynamicState.NORMAL;

                    String stateString = child.getAttribute("state");
                    if (!Objects.isNullOrEmpty(stateString)) {
                        if ("normal".equals(stateString)) {
                            state = DynamicState.NORMAL;
                        } else if ("silent".equals(stateString)) {
                            state = DynamicState.SILENT;
                        } else if ("extrasilent".equals(stateString)) {
                            state = DynamicState.EXTRA_SILENT;
                        } else {
                            Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Unknown dynamicstate state type");
                        }
                    }
                    NodeDynamicState newDefNode = new NodeDynamicState(state);
                    tempDefinitionNodeArray.add(newDefNode);
                } else if ("tempo".equalsIgnoreCase(child.getNodeName())) {
                    // A missing `duration` attribute gives the 5-second default, which passes the
                    // range check below.
                    float breathDuration = TIME_DURATION_PER_MOVE;
                    String breathDurationString = child.getAttribute("duration");
                    if (!Objects.isNullOrEmpty(breathDurationString)) {
                        breathDuration = Parse.parseFloat(breathDurationString);
                    }
                    // Accepted tempos lie strictly between 1 and 20 seconds, so exactly 1 or 20 is
                    // rejected and the node is dropped.
                    if (breathDuration <= 1 || breathDuration >= 20) {
                        Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid \"duration\" node");
                    } else {
                        NodeTempo newDefNode = new NodeTempo(breathDuration);
                        tempDefinitionNodeArray.add(newDefNode);
                    }
                } else if ("pose".equalsIgnoreCase(child.getNodeName())) {
                    // Pose defaults: RIGHT side, one count, no spoken phrase and a silent count.
                    Side side = Side.RIGHT;
                    int holdDuration = 1;
                    HoldPhrase holdPhrase = HoldPhrase.NONE;
                    boolean audibleCount = false;

                    String poseName = child.getAttribute("name");

                    String sideString = child.getAttribute("side");
                    if (!Objects.isNullOrEmpty(sideString)) {
                        if ("right".equals(sideString)) {
                            side = Side.RIGHT;
                        } else if ("left".equals(sideString)) {
                            side = Side.LEFT;
                        } else {
                            Log.w("SessionDefinition", "Pose \"side\" attribute is " + sideString);
                        }
                    }

                    // A positive count is a number of breaths; zero or a negative value is taken
                    // as seconds during expansion, so "-30" holds for 30 seconds.
                    String holdDurationString = child.getAttribute("count");
                    if (!Objects.isNullOrEmpty(holdDurationString)) {
                        holdDuration = Parse.parseInt(holdDurationString);
                    }

                    String phraseString = child.getAttribute("phrase");
                    if (!Objects.isNullOrEmpty(phraseString)) {
                        if ("hold".equals(phraseString)) {
                            holdPhrase = HoldPhrase.HOLD;
                        } else if ("rest".equals(phraseString)) {
                            holdPhrase = HoldPhrase.REST;
                        } else if ("soften".equals(phraseString)) {
                            holdPhrase = HoldPhrase.SOFTEN;
                        } else if ("none".equals(phraseString)) {
                            holdPhrase = HoldPhrase.NONE;
                        } else {
                            Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Unknown hold phrase");
                        }
                    }

                    String audibleCountString = child.getAttribute("audibleCount");
                    if (!Objects.isNullOrEmpty(audibleCountString)) {
                        audibleCount = Boolean.parseBoolean(audibleCountString);
                    }

                    // The pose is resolved by name through `PoseManager` at parse time; an unknown
                    // name drops the node.
                    if (Objects.isNullOrEmpty(poseName)) {
                        Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid \"pose\" node");
                    } else {
                        Pose pose = poseManager.getPose(poseName);
                        if (pose == null) {
                            Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid \"pose\" node.  Pose \"" + poseName + "\" does not exist");
                        } else {
                            NodePose newDefNode = new NodePose(pose, side, holdDuration, holdPhrase, audibleCount);
                            tempDefinitionNodeArray.add(newDefNode);
                        }
                    }
                } else if ("music".equalsIgnoreCase(child.getNodeName())) {
                    // A missing `type` leaves NONE, so a bare music element produces a no-music
                    // entry.
                    MusicEntry.Type musicType = MusicEntry.Type.NONE;
                    int musicID = -1;

                    String typeString = child.getAttribute("type");
                    if (!Objects.isNullOrEmpty(typeString)) {
                        if ("nomusic".equals(typeString)) {
                            musicType = MusicEntry.Type.NONE;
                        } else if ("builtin".equals(typeString)) {
                            musicType = MusicEntry.Type.BUILTIN;
                        } else {
                            Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Unknown music type");
                        }
                    }

                    // Only built-in music reads the `id` attribute; `Parse.parseInt` with a -1
                    // default covers malformed text.
                    switch (musicType) {
                        case BUILTIN:
                            String idString = child.getAttribute("id");
                            if (!Objects.isNullOrEmpty(idString)) {
                                musicID = Parse.parseInt(idString, -1);
                            }
                            break;

                    }

                    // The check accepts built-in ids from 0 through 3 inclusive; anything else,
                    // including the -1 left by a missing id, drops the node.
                    if (musicType == MusicEntry.Type.BUILTIN && (musicID < 0 || musicID > 3)) {
                        Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - Invalid \"music\" node.  The 'id' property must have a value between 1 and 3 for 'builtin' types.");
                    } else {
                        // Reached for valid built-in ids and for every no-music node.
                        MusicEntry musicEntry = null;
                        switch (musicType) {
                            case BUILTIN:
                                musicEntry = MusicEntry.createMusicEntryWithBuiltInIndex(musicID);
                                break;
                            default:
                                musicEntry = MusicEntry.createMusicEntryWithNoMusic();
                        }
                        NodeMusic newDefNode = new NodeMusic(musicEntry);
                        tempDefinitionNodeArray.add(newDefNode);
                    }
                }
            }
        } else {
            Log.e("SessionDefinition", "readXMLDefinitionNodesArray error - No nodes in xml file");
        }
    }

    /**
     * Serialises the definition with `convertToXML` and writes it to the log, catching every
     * exception so logging cannot interrupt the caller.
     */
    private void logAsXML() {
        // Writer that logs every completed line
        Writer out = new Writer() {
            StringBuilder buffer = new StringBuilder();

            @Override
            public void close() throws IOException {
                flush();
            }

            @Override
            public void flush() throws IOException {
                // Only non-empty leftovers are logged, so a flush right after a newline produces
                // no blank log line.
                if (buffer.length() > 0) {
                    Log.i("SessionDefinition", buffer.toString());
                    buffer.setLength(0);
                }
            }

            @Override
            public void write(char[] buf, int offset, int count) throws IOException {
                // Each newline found in the buffer ends one log entry, e.g. appending "ab\ncd"
                // logs "ab" and keeps "cd" for later.
                buffer.append(buf, offset, count);
                while (true) {
                    int index = buffer.indexOf("\n");
                    if (index == -1)
                        break;
                    Log.i("SessionDefinition", buffer.substring(0, index));
                    buffer.delete(0, index + 1);
                }
            }
        };

        try {
            convertToXML(out);
        } catch (Exception ex) {
            Log.e("SessionDefinition", "convertToXML", ex);
        }
    }

    /**
     * Writes the DOM from `convertToXML()` to the writer as indented UTF-8 text with an XML
     * declaration.
     */
    private void convertToXML(Writer out)
            throws ParserConfigurationException, TransformerException {

        Document doc = convertToXML();

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Indentation depth uses the Apache-specific output property; a transformer that does not
        // support it may ignore it or fail here.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * Builds a new DOM whose `session`, `head` and `body` layout matches what `loadXML` reads, so
     * the output can be parsed again as an asset.
     */
    private Document convertToXML()
            throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();
        // The root must be named `session`, since the head-only reader in `loadXML` closes the
        // document with `</session>`.
        Element root = document.createElement("session");
        document.appendChild(root);

        Element headNode = document.createElement("head");
        root.appendChild(headNode);
        convertToXml(document, headNode, head);

        Element bodyNode = document.createElement("body");
        bodyNode.setAttribute("preferredBackgroundName", preferredBackgroundName);
        root.appendChild(bodyNode);
        convertToXml(document, bodyNode, nodes);

        return document;
    }

    /**
     * Writes the head fields in the element names `loadXML` expects; duration type and
     * difficulties use the encodings shown below.
     */
    @SuppressLint("DefaultLocale")
    private void convertToXml(Document document, Node parent, SessionDefinitionHead head) {
        Element name = document.createElement("name");
        name.setTextContent(head.getName());
        parent.appendChild(name);

        Element description = document.createElement("description");
        description.setTextContent(head.getDescription());
        parent.appendChild(description);

        Element pose = document.createElement("pose");
        pose.setAttribute("name", head.getCoverPrecisePose().getPose().getName());
        // The side is written as lowercase "right" or "left", the only values the head parser
        // accepts.
        pose.setAttribute("side", head.getCoverPrecisePose().getSide() == Side.RIGHT ? "right" : "left");
        parent.appendChild(pose);

        Element style = document.createElement("style");
        // The enum name in lowercase, e.g. VINYASA becomes "vinyasa", which the case-insensitive
        // style check reads back.
        style.setTextContent(head.getStyle().toString().toLowerCase());
        parent.appendChild(style);

        Element durations = document.createElement("durations");
        // The type attribute is written only for repetitions, because the reader treats a missing
        // type as minutes.
        if (head.getDurationType() == SessionDefinitionDurationType.REPETITIONS) {
            durations.setAttribute("type", "repetitions");
        }
        for (final Float d : head.getDurations()) {
            Element duration = document.createElement("duration");
            duration.setAttribute("value", Objects.toString(d));
            durations.appendChild(duration);
        }
        parent.appendChild(durations);

        Element difficulties = document.createElement("difficulties");
        for (final DifficultyType d : head.getDifficulties()) {
            Element difficulty = document.createElement("difficulty");
            // Difficulties are written as the enum ordinal, e.g. the second constant becomes "1".
            difficulty.setAttribute("value", Integer.toString(d.ordinal()));
            difficulties.appendChild(difficulty);
        }
        parent.appendChild(difficulties);
    }

    /**
     * Appends one element per node under the parent, recursing into loop bodies and difficulty
     * branches. Attributes are written only when they differ from the parser's defaults, so a
     * hold's HOLD phrase and audible count and a pose's count of one are omitted. A node class not
     * handled here raises `IllegalArgumentException`, which stops serialisation of the whole
     * document.
     */
    private void convertToXml(Document document, Node parent, List<SessionDefinitionNode> nodes) {
        for (final SessionDefinitionNode sessionDefNode : nodes) {
            Element element = null;

            if (sessionDefNode instanceof NodeMove) {
                NodeMove moveNode = (NodeMove) sessionDefNode;
                element = document.createElement("move");
                element.setAttribute("name", moveNode.getMove().getName());
            } else if (sessionDefNode instanceof NodeHold) {
                NodeHold holdNode = (NodeHold) sessionDefNode;
                element = document.createElement("hold");
                int[] counts = holdNode.getCounts();
                // A single-entry array holding the sentinel is written as the word "variable",
                // matching `getHoldCountValue`; other arrays are joined with commas, e.g. {2, 4}
                // becomes "2,4".
                if (counts.length == 1 && counts[0] == HOLD_ACTION_VARIABLE_VALUE) {
                    element.setAttribute("count", "variable");
                } else {
                    String countsString = "";
                    for (int i = 0; i < counts.length; ++i) {
                        countsString += counts[i];
                        if (i < counts.length - 1) {
                            countsString += ",";
                        }
                    }
                    element.setAttribute("count", countsString);
                }
                String holdString = null;
                // HOLD has no case, so it leaves `holdString` null and no phrase attribute, which
                // the parser reads back as its HOLD default.
                switch (holdNode.getHoldPhrase()) {
                    case REST:
                        holdString = "rest";
                        break;
                    case SOFTEN:
                        holdString = "soften";
                        break;
                    case NONE:
                        holdString = "none";
                        break;
                }
                if (holdString != null) {
                    element.setAttribute("phrase", holdString);
                }
                // Audible is the parser's default for holds, so only a silent count is written.
                if (!holdNode.isAudibleCount()) {
                    element.setAttribute("audibleCount", "false");
                }
            } else if (sessionDefNode instanceof NodeSwitchSide) {
                NodeSwitchSide switchSideNode = (NodeSwitchSide) sessionDefNode;
                element = document.createElement("switchside");
                // SWITCH writes no `force` attribute because a bare `switchside` element parses as
                // SWITCH.
                switch (switchSideNode.getAction()) {
                    case FORCE_LEFT:
                        element.setAttribute("force", "left");
                        break;
                    case FORCE_RIGHT:
                        element.setAttribute("force", "right");
                        break;
                }
            } else if (sessionDefNode instanceof NodeLoop) {
                NodeLoop loopNode = (NodeLoop) sessionDefNode;
                element = document.createElement("loop");
                int[] counts = loopNode.getCounts();
                String countsString = "";
                for (int i = 0; i < counts.length; ++i) {
                    countsString += counts[i];
                    if (i < counts.length - 1) {
                        countsString += ",";
                    }
                }
                element.setAttribute("count", countsString);
                // Written only when set, since the parser's default for `switchside` is false.
                if (loopNode.switchSide) {
                    element.setAttribute("switchside", "true");
                }
                convertToXml(document, element, loopNode.getChildren());
            } else if (sessionDefNode instanceof NodeDifficulty) {
                NodeDifficulty difficultyNode = (NodeDifficulty) sessionDefNode;
                element = document.createElement("difficulty");

                // Branches are written expert first; the parser looks up each branch by element
                // name, so their order does not affect loading.
                List<SessionDefinitionNode> expertChildren = difficultyNode.getChildren(DifficultyType.EXPERT);
                if (expertChildren != null && expertChildren.size() > 0) {
                    Element subElement = document.createElement("expert");
                    convertToXml(document, subElement, expertChildren);
                    element.appendChild(subElement);
                }

                List<SessionDefinitionNode> intermediateChildren = difficultyNode.getChildren(DifficultyType.INTERMEDIATE);
                if (intermediateChildren != null && intermediateChildren.size() > 0) {
                    Element subElement = document.createElement("intermediate");
                    convertToXml(document, subElement, intermediateChildren);
                    element.appendChild(subElement);
                }

                List<SessionDefinitionNode> beginnerChildren = difficultyNode.getChildren(DifficultyType.BEGINNER);
                if (beginnerChildren != null && beginnerChildren.size() > 0) {
                    Element subElement = document.createElement("beginner");
                    convertToXml(document, subElement, beginnerChildren);
                    element.appendChild(subElement);
                }
            } else if (sessionDefNode instanceof NodeDynamicState) {
                NodeDynamicState dynamicStateNode = (NodeDynamicState) sessionDefNode;
                element = document.createElement("dynamicstate");
                switch (dynamicStateNode.getState()) {
                    case NORMAL:
                        element.setAttribute("state", "normal");
                        break;
                    case SILENT:
                        element.setAttribute("state", "silent");
                        break;
                    case EXTRA_SILENT:
                        element.setAttribute("state", "extrasilent");
                        break;
                }
            } else if (sessionDefNode instanceof NodeTempo) {
                NodeTempo tempoNode = (NodeTempo) sessionDefNode;
                element = document.createElement("tempo");
                // The tempo float is written followed by the letter "f", e.g. 3.5 becomes "3.5f".
                element.setAttribute("duration", tempoNode.getTempo() + "f");
            } else if (sessionDefNode instanceof NodePose) {
                NodePose poseNode = (NodePose) sessionDefNode;
                element = document.createElement("pose");
                element.setAttribute("name", poseNode.getPose().getName());
                // Side is written only for two-sided poses; a one-sided pose reads back with the
                // RIGHT default.
                if (poseNode.getPose().isTwoSided()) {
                    element.setAttribute("side", poseNode.getSide() == Side.RIGHT ? "right" : "left");
                }
                // A count of one is the pose default and is left out.
                if (poseNode.getHoldDuration() != 1) {
                    element.setAttribute("count", Integer.toString(poseNode.getHoldDuration()));
                }
                // NONE is the pose default and is left out, so the NONE case inside the switch is
                // never reached from this branch.
                if (poseNode.getHoldPhrase() != HoldPhrase.NONE) {
                    String holdString = null;
                    switch (poseNode.getHoldPhrase()) {
                        case HOLD:
                            holdString = "hold";
                            break;
                        case REST:
                            holdString = "rest";
                            break;
                        case SOFTEN:
                            holdString = "soften";
                            break;
                        case NONE:
                            holdString = "none";
                            break;
                    }
                    element.setAttribute("phrase", holdString);
                }
                // Poses default to a silent count, so only true is written.
                if (poseNode.isAudibleCount()) {
                    element.setAttribute("audibleCount", "true");
                }
            } else if (sessionDefNode instanceof NodeMusic) {
                NodeMusic musicNode = (NodeMusic) sessionDefNode;
                element = document.createElement("music");
                String typeString = null;
                switch (musicNode.getMusicEntry().getType()) {
                    case BUILTIN:
                        typeString = "builtin";
                        break;
                    default:
                        typeString = "nomusic";
                }
                element.setAttribute("type", typeString);
                // Only built-in entries carry an `id`; the no-music type has none.
                switch (musicNode.getMusicEntry().getType()) {
                    case BUILTIN:
                        element.setAttribute("id", Integer.toString(musicNode.getMusicEntry().getBuiltInSongIndex()));
                }
            } else {
                // Every branch above either assigns `element` or throws here, so the null check
                // below never skips a node.
                throw new IllegalArgumentException("Can't convert node to xml: " + sessionDefNode.getClass());
            }

            if (element != null) {
                parent.appendChild(element);
            }
        }
    }

    /**
     * Logs the unpadded length of a session for every combination of duration option and
     * difficulty, with hold and loop counts chosen by each duration's ordinal.
     */
    private void outputSessionStats(Context context) {
        for (DurationType durationType : DurationType.values()) {
            Log.i(getClass().getSimpleName(), "Sessions Stats - [" + durationType + " Dur] Durations");
            for (DifficultyType difficultyType : DifficultyType.values()) {
                // Passing a null background makes `createSession` use the preferred background,
                // and -1 selects counts by duration.
                Session session = createSession(context, null, durationType, -1, difficultyType, false);
                float dur = session.getDurationSeconds();
                Log.i(getClass().getSimpleName(), "    > " + difficultyType + " Session Duration = " + durationToString(dur));
            }
        }
    }

    /**
     * Formats seconds as minutes and seconds; the lint suppression covers `String.format` without
     * an explicit locale.
     */
    @SuppressLint("DefaultLocale")
    private String durationToString(float dur) {
        // Fractions are truncated, e.g. 125.7 gives " 2m  5s" because 125.7 / 60 truncates to 2
        // and 125.7 % 60 is 5.7, truncated to 5.
        return String.format("%2dm %2ds", (int) (dur / 60), (int) (dur % 60));
    }

    /**
     * Builds an unpadded session for every duration and difficulty pair and checks its length,
     * continuity and music periods. The loops do not stop at the first failure, so one call logs
     * every failing combination before returning false.
     */
    private boolean isValid(Context context) {
        boolean validationResult = true;
        for (DurationType durationType : DurationType.values()) {
            for (DifficultyType difficultyType : DifficultyType.values()) {
                Session session = createSession(context, null, durationType, -1, difficultyType, false);

                // Only overlong sessions fail here; a shorter one passes because padding can later
                // stretch its variable holds.
                if (session.getDurationSeconds() > durationType.getDurationSeconds()) {
                    Log.w(getClass().getSimpleName(), "isValid - [" + durationType + " Dur] [" + difficultyType + " Dif] - Practice is too long.  Duration: " + durationToString(session.getDurationSeconds()));
                    validationResult = false;
                }

                if (!session.isContinuous()) {
                    Log.w(getClass().getSimpleName(), "isValid - [" + durationType + " Dur] [" + difficultyType + " Dif] - Failed Continuity Test");
                    validationResult = false;
                }

                if (!session.hasAllPeriods()) {
                    Log.w(getClass().getSimpleName(), "isValid - [" + durationType + " Dur] [" + difficultyType + " Dif] - Failed Music Period Test");
                    validationResult = false;
                }
            }
        }
        return validationResult;
    }


    /**
     * Base of every definition node; each subclass implements the playback pass and the print
     * pass. The constructor has package access, so only classes in this package can subclass it.
     */
    public abstract static class SessionDefinitionNode {
        SessionDefinitionNode() {
        }

        /**
         * The base check only requires the same concrete class; subclasses that do not override it
         * treat any two instances of that class as equal.
         */
        boolean isEqualToNode(SessionDefinitionNode node) {
            return node != null && getClass() == node.getClass();
        }

        /**
         * Playback pass: a node may append entries to `moves`, change the last entry, update the
         * shared side, tempo and state cells, or record music starts and variable holds.
         */
        abstract void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                           DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                           DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                           List<MusicEntry> songs, List<Integer> songStartIndexArray);

        /**
         * Print pass: like the playback pass but producing layout items; `depth` counts enclosing
         * repeated loops, and the two pointer cells carry pending music and tempo nodes to the
         * next item.
         */
        abstract void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                                  DynamicState[] dynamicStatePointer,
                                                                  List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                                  List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                                  SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer);
    }

    /**
     * A held pose; during playback it may become a transition move from the previous pose when
     * `PoseManager` knows one.
     */
    public static class NodePose extends SessionDefinitionNode {
        private final Pose pose;
        private final Side side;
        private final int holdDuration;
        private final HoldPhrase holdPhrase;
        private final boolean audibleCount;

        /**
         * Uses the parser's pose defaults: one count, no phrase, silent count.
         */
        public NodePose(Pose pose, Side side) {
            this(pose, side, 1, HoldPhrase.NONE, false);
        }

        /**
         * Arguments are stored as given; `holdDuration` keeps its sign because expansion reads
         * zero or negative values as seconds.
         */
        public NodePose(Pose pose, Side side, int holdDuration, HoldPhrase holdPhrase, boolean audibleCount) {
            super();
            this.pose = pose;
            this.side = side;
            this.holdDuration = holdDuration;
            this.holdPhrase = holdPhrase;
            this.audibleCount = audibleCount;
        }

        public Pose getPose() {
            return pose;
        }

        public Side getSide() {
            return side;
        }

        public int getHoldDuration() {
            return holdDuration;
        }

        public HoldPhrase getHoldPhrase() {
            return holdPhrase;
        }

        public boolean isAudibleCount() {
            return audibleCount;
        }

        /**
         * Poses are compared by reference, which works when both nodes got their pose from the
         * same `PoseManager` instance.
         */
        @Override
        boolean isEqualToNode(SessionDefinitionNode node) {
            if (super.isEqualToNode(node)) {
                NodePose otherNode = (NodePose) node;

                return pose == otherNode.pose &&
                        side == otherNode.side &&
                        holdDuration == otherNode.holdDuration &&
                        holdPhrase == otherNode.holdPhrase &&
                        audibleCount == otherNode.audibleCount;
            }
            return false;
        }

        /**
         * Emits one entry for this pose, either as a transition move from the previous entry's
         * pose or as a plain pose when no transition applies. The previous pose is the last
         * entry's pose, or the target pose of its move. Starting with this node's own side, the
         * shared side may be replaced by the previous entry's side when a transition from a
         * two-sided pose is used, and that changed side carries on to later nodes.
         */
        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            // The pose's own side becomes the shared side before anything else, so following nodes
            // inherit it unless a transition overrides it below.
            sidePointer[0] = side;

            final Pose prePose;
            final Side preSide;
            // The first pose of a session has no predecessor, so it is always emitted as a plain
            // pose.
            if (moves.size() > 0) {
                final SessionMove sessionMove = moves.get(moves.size() - 1);
                if (sessionMove.isPose()) {
                    prePose = sessionMove.getPose();
                } else {
                    // A move entry ends in its target pose, so that pose is the starting point for
                    // the next transition.
                    prePose = sessionMove.getMove().getToPose();
                }

                preSide = sessionMove.getSide();
            } else {
                prePose = null;
                preSide = Side.RIGHT; //doesn't matter
            }

            // If current pose is two sided and previous pose is two sided and they are on differet sides, then
            // it can't find a transition since otherwise it could have automatically switched sides
            Move move = null;
            // A transition is looked up unless both poses are two-sided and on different sides,
            // e.g. previous two-sided on RIGHT and this one two-sided on LEFT gives a plain pose
            // with no transition.
            if (prePose != null && (!pose.isTwoSided() || !prePose.isTwoSided() || (pose.isTwoSided() && prePose.isTwoSided() && side == preSide))) {
                move = PoseManager.getInstance(context).getMoveFromPoseNameToPoseName(prePose.getName(), pose.getName());
                // When the transition starts from a two-sided pose, the move keeps the previous
                // side, and that side also becomes the shared side for later nodes.
                if (move != null && prePose.isTwoSided()) {
                    sidePointer[0] = preSide;
                }
            }

            final SessionMove sessionMove;
            if (move != null) {
                sessionMove = new SessionMove(move, null, breathDurationPointer[0], sidePointer[0], dynamicStatePointer[0]);
            } else {
                sessionMove = new SessionMove(null, pose, breathDurationPointer[0], sidePointer[0], dynamicStatePointer[0]);
            }
            // Positive counts are breaths, e.g. 3 counts at tempo 5 gives 15 seconds; zero or
            // negative counts are seconds, so -30 gives 30 and 0 gives 0.
            if (holdDuration > 0) {
                sessionMove.setDurationSeconds(holdDuration * breathDurationPointer[0]);
            } else {
                sessionMove.setDurationSeconds(holdDuration * -1);
            }
            sessionMove.setHoldPhrase(holdPhrase);
            sessionMove.setAudibleCount(audibleCount);
            moves.add(sessionMove);
        }

        /**
         * The item records the count rather than seconds, and takes its side from the shared side
         * cell, which this pass does not set from the node's own side.
         */
        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            SessionPrintLayout.Item printLayoutItem = new SessionPrintLayout.Item(
                    new PrecisePose(pose, sidePointer[0]), holdDuration, audibleCount);

            // Consuming the pending music node means only the first item after a music node shows
            // it.
            if (lastMusicNodePointer[0] != null) {
                printLayoutItem.setAdjacentMusicNode(lastMusicNodePointer[0]);
                lastMusicNodePointer[0] = null;
            }

            // The tempo node is left in place, so every later item also refers to it until another
            // tempo node replaces it.
            if (lastTempoNodePointer[0] != null) {
                printLayoutItem.setAdjacentTempoNode(lastTempoNodePointer[0]);
            }

            items.add(printLayoutItem);
        }
    }

    /**
     * An explicit transition move named in the asset; it adds an entry without the transition
     * lookup that pose nodes perform.
     */
    public static class NodeMove extends SessionDefinitionNode {
        private final Move move;

        public NodeMove(Move move) {
            super();
            this.move = move;
        }

        public Move getMove() {
            return move;
        }

        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            // The entry's length comes from the breath duration passed to `SessionMove`; a
            // following hold node can extend it.
            final SessionMove sessionMove = new SessionMove(move, null, breathDurationPointer[0], sidePointer[0], dynamicStatePointer[0]);
            moves.add(sessionMove);
        }

        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            // The outline shows where the move ends, as its target pose with one count and a
            // silent count.
            PrecisePose precisePose = new PrecisePose(move.getToPose(), sidePointer[0]);
            SessionPrintLayout.Item printLayoutItem = new SessionPrintLayout.Item(precisePose, 1, false);

            if (lastMusicNodePointer[0] != null) {
                printLayoutItem.setAdjacentMusicNode(lastMusicNodePointer[0]);
                lastMusicNodePointer[0] = null;
            }
            if (lastTempoNodePointer[0] != null) {
                printLayoutItem.setAdjacentTempoNode(lastTempoNodePointer[0]);
            }

            items.add(printLayoutItem);
        }
    }

    /**
     * Adds time to the entry produced just before it rather than creating an entry, so it must
     * follow a pose or move node in expansion order.
     */
    public static class NodeHold extends SessionDefinitionNode {
        private final int[] counts;
        private final HoldPhrase holdPhrase;
        private final boolean audibleCount;

        /**
         * The no-argument form holds three -1 entries, the same value the parser uses when a count
         * attribute is missing.
         */
        public NodeHold() {
            this(new int[]{-1, -1, -1}, HoldPhrase.HOLD, false);
        }

        public NodeHold(int[] counts, HoldPhrase holdPhrase, boolean audibleCount) {
            super();
            this.counts = counts;
            this.holdPhrase = holdPhrase;
            this.audibleCount = audibleCount;
        }

        public int[] getCounts() {
            return counts;
        }

        public HoldPhrase getHoldPhrase() {
            return holdPhrase;
        }

        public boolean isAudibleCount() {
            return audibleCount;
        }

        /**
         * Picks this option's count, then extends the last entry by that many breaths, marks it
         * for padding, or leaves it alone for zero. Phrase and audible count are replaced only
         * when the count is not zero.
         */
        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            // A non-negative repetition option wins over the duration ordinal; the index is
            // clamped, e.g. counts {2, 4} with option 3 uses index 1, giving 4.
            int index;
            if (repetitionOption >= 0) {
                index = repetitionOption;
            } else {
                index = duration.ordinal();
            }
            if (index >= counts.length) {
                index = counts.length - 1;
            }
            int holdCount = counts[index];
            // A variable hold records the last entry's index for padding and does not change its
            // duration here; padding adds the time later.
            if (holdCount == HOLD_ACTION_VARIABLE_VALUE) {
                variableHoldIndex.add(moves.size() - 1);

                SessionMove sessionMove = moves.get(moves.size() - 1);
                sessionMove.setHoldPhrase(holdPhrase);
                sessionMove.setAudibleCount(audibleCount);
            } else if (holdCount != 0) {
                SessionMove sessionMove = moves.get(moves.size() - 1);
                float moveDuration = sessionMove.getDurationSeconds();
                // Adds whole breaths at the current tempo, e.g. a 5-second entry with 2 counts at
                // tempo 5 becomes 15 seconds.
                moveDuration += holdCount * breathDurationPointer[0];
                sessionMove.setDurationSeconds(moveDuration);
                sessionMove.setHoldPhrase(holdPhrase);
                sessionMove.setAudibleCount(audibleCount);
            }
        }

        /**
         * Same count selection as playback, but the previous item's count grows in breaths and its
         * phrase is not set.
         */
        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            int index;
            if (repetitionOption >= 0) {
                index = repetitionOption;
            } else {
                index = duration.ordinal();
            }
            if (index >= counts.length) {
                index = counts.length - 1;
            }
            int holdCount = counts[index];
            // The index points into `items`; nothing in this pass reads the variable hold list
            // afterwards.
            if (holdCount == HOLD_ACTION_VARIABLE_VALUE) {
                variableHoldIndex.add(items.size() - 1);
            } else if (holdCount != 0) {
                SessionPrintLayout.Item printLayoutItem = items.get(items.size() - 1);
                printLayoutItem.setHoldDuration(printLayoutItem.getHoldDuration() + holdCount);
                printLayoutItem.setAudibleCount(audibleCount);
            }
        }
    }

    /**
     * Changes only the shared side cell and adds no entry or item; both passes behave the same
     * way.
     */
    public static class NodeSwitchSide extends SessionDefinitionNode {
        enum Action {
            SWITCH,
            FORCE_RIGHT,
            FORCE_LEFT
        }

        private final Action action;

        public NodeSwitchSide() {
            this(Action.SWITCH);
        }

        public NodeSwitchSide(Action action) {
            super();
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            // SWITCH toggles the current side; the FORCE actions set it no matter what it was.
            switch (action) {
                case SWITCH:
                    if (sidePointer[0] == Side.RIGHT) {
                        sidePointer[0] = Side.LEFT;
                    } else {
                        sidePointer[0] = Side.RIGHT;
                    }
                    break;

                case FORCE_RIGHT:
                    sidePointer[0] = Side.RIGHT;
                    break;

                case FORCE_LEFT:
                    sidePointer[0] = Side.LEFT;
                    break;
            }
        }

        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            switch (action) {
                case SWITCH:
                    if (sidePointer[0] == Side.RIGHT) {
                        sidePointer[0] = Side.LEFT;
                    } else {
                        sidePointer[0] = Side.RIGHT;
                    }
                    break;

                case FORCE_RIGHT:
                    sidePointer[0] = Side.RIGHT;
                    break;

                case FORCE_LEFT:
                    sidePointer[0] = Side.LEFT;
                    break;
            }
        }
    }

    /**
     * Repeats its body the number of times picked from its count array, optionally toggling the
     * side after each repetition.
     */
    public static class NodeLoop extends SessionDefinitionNode {
        private final int[] counts;
        private final List<SessionDefinitionNode> nodes;
        /**
         * Not final, unlike the other fields; the serialiser reads it directly because there is no
         * getter.
         */
        private boolean switchSide;

        public NodeLoop(int[] counts, List<SessionDefinitionNode> nodes, boolean switchSide) {
            super();
            this.counts = counts;
            this.nodes = nodes;
            this.switchSide = switchSide;
        }

        public int[] getCounts() {
            return counts;
        }

        public List<SessionDefinitionNode> getChildren() {
            return nodes;
        }

        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            // Uses the same count selection and clamping as `NodeHold`; a loop count of zero or
            // less runs the body no times.
            int index;
            if (repetitionOption >= 0) {
                index = repetitionOption;
            } else {
                index = duration.ordinal();
            }
            if (index >= counts.length) {
                index = counts.length - 1;
            }
            int loopCount = counts[index];

            // The body is expanded again on each repetition, so its holds, music starts and
            // variable holds are recorded once per pass.
            for (int i = 0; i < loopCount; ++i) {
                for (final SessionDefinitionNode node : nodes) {
                    node.createSessionRecurse(context, duration, repetitionOption, difficulty, sidePointer, breathDurationPointer, dynamicStatePointer, moves, variableHoldIndex, songs, songStartIndexArray);
                }

                // Toggling after each pass alternates sides, e.g. two passes with switching
                // starting on RIGHT run RIGHT then LEFT and end back on RIGHT.
                if (switchSide) {
                    if (sidePointer[0] == Side.RIGHT) {
                        sidePointer[0] = Side.LEFT;
                    } else {
                        sidePointer[0] = Side.RIGHT;
                    }
                }
            }
        }

        /**
         * Lays out the body once instead of unrolling it, then marks the items it produced with
         * loop markers carrying the count and switch flag. Only loops with more than one
         * repetition raise the depth and receive markers, so a loop with count one prints as plain
         * items.
         */
        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            int index;
            if (repetitionOption >= 0) {
                index = repetitionOption;
            } else {
                index = duration.ordinal();
            }
            if (index >= counts.length) {
                index = counts.length - 1;
            }
            // Count selection matches `createSessionRecurse`, so the outline and playback use the
            // same repetition count.
            int loopCount = counts[index];

            // A zero count lays out nothing, matching playback, where the body never runs.
            if (loopCount != 0) {
                if (loopCount > 1) {
                    depth++;
                }

                // The body's items lie between `startIndex` and `endIndex`, inclusive of both.
                int startIndex = items.size();

                for (final SessionDefinitionNode node : nodes) {
                    node.createSessionPrintLayoutRecurseWithDuration(context, duration, repetitionOption, difficulty, sidePointer, breathDurationPointer, dynamicStatePointer, items, variableHoldIndex, songs, songStartIndexArray, depth, lastMusicNodePointer, lastTempoNodePointer);
                }

                int endIndex = items.size() - 1;

                // Flipping once per repetition leaves the side where playback would leave it: an
                // odd count such as 3 flips it, an even count such as 2 restores it.
                if (switchSide) {
                    for (int i = 0; i < loopCount; ++i) {
                        if (sidePointer[0] == Side.RIGHT) {
                            sidePointer[0] = Side.LEFT;
                        } else {
                            sidePointer[0] = Side.RIGHT;
                        }
                    }
                }

                // When the body yields a single item, START and then END are set on it at the same
                // level, so END is the one set last.
                if (loopCount > 1) {
                    // The zero-based nesting level: an outer repeated loop raises depth from 0 to
                    // 1 and marks at level 0, and a repeated loop inside it marks at level 1.
                    int d = depth - 1;

                    SessionPrintLayout.Item item;

                    item = items.get(startIndex);
                    item.setLoopMarker(new SessionPrintLayout.LoopMarker(SessionPrintLayout.LoopPosition.START, loopCount, switchSide), d);

                    for (int i = startIndex + 1; i < endIndex; ++i) {
                        item = items.get(i);
                        item.setLoopMarker(new SessionPrintLayout.LoopMarker(SessionPrintLayout.LoopPosition.MIDDLE, loopCount, switchSide), d);
                    }

                    item = items.get(endIndex);
                    item.setLoopMarker(new SessionPrintLayout.LoopMarker(SessionPrintLayout.LoopPosition.END, loopCount, switchSide), d);
                }
            }
        }

    }

    /**
     * Sets the breath length that later nodes multiply their counts by; it adds no entry of its
     * own.
     */
    public static class NodeTempo extends SessionDefinitionNode {
        private final float tempo;

        /**
         * The no-argument form uses 3.5 seconds rather than the 5-second default the parser
         * applies when `duration` is missing.
         */
        public NodeTempo() {
            this(3.5f);
        }

        public NodeTempo(float tempo) {
            super();
            this.tempo = tempo;
        }

        public float getTempo() {
            return tempo;
        }

        /**
         * Only nodes expanded after this one use the new tempo; entries already built keep their
         * durations.
         */
        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            breathDurationPointer[0] = tempo;
        }

        /**
         * Besides setting the tempo, records this node so following print items can show it.
         */
        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            breathDurationPointer[0] = tempo;
            lastTempoNodePointer[0] = this;
        }

        /**
         * Tempos are compared with exact float equality.
         */
        @Override
        boolean isEqualToNode(SessionDefinitionNode node) {
            if (super.isEqualToNode(node)) {
                NodeTempo otherNode = (NodeTempo) node;
                return tempo == otherNode.tempo;
            }
            return false;
        }
    }

    /**
     * Chooses one of three node lists by difficulty, falling back to an easier list when the
     * requested one is missing or empty.
     */
    public static class NodeDifficulty extends SessionDefinitionNode {
        /**
         * Keyed by difficulty; the constructor always stores all three keys, though a stored list
         * may be empty.
         */
        private final EnumMap<DifficultyType, List<SessionDefinitionNode>> difficultyNodes = new EnumMap<>(DifficultyType.class);

        public NodeDifficulty(List<SessionDefinitionNode> beginnerNodes, List<SessionDefinitionNode> intermediateNodes, List<SessionDefinitionNode> expertNodes) {
            super();
            difficultyNodes.put(DifficultyType.BEGINNER, beginnerNodes);
            difficultyNodes.put(DifficultyType.INTERMEDIATE, intermediateNodes);
            difficultyNodes.put(DifficultyType.EXPERT, expertNodes);
        }

        public List<SessionDefinitionNode> getChildren(DifficultyType difficulty) {
            return difficultyNodes.get(difficulty);
        }

        /**
         * Example: EXPERT requested with an empty expert list and a non-empty intermediate one
         * expands the intermediate nodes; BEGINNER is never replaced, so an empty beginner list
         * expands nothing.
         */
        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            // Fall back to the next easier difficulty that has nodes
            while (difficulty != DifficultyType.BEGINNER
                    && (difficultyNodes.get(difficulty) == null || !(difficultyNodes.get(difficulty).size() > 0))) {
                if (difficulty == DifficultyType.INTERMEDIATE) {
                    difficulty = DifficultyType.BEGINNER;
                } else if (difficulty == DifficultyType.EXPERT) {
                    difficulty = DifficultyType.INTERMEDIATE;
                } else {
                    Log.e(getClass().getSimpleName(), "Unknown difficulty: " + difficulty);
                    break;
                }
            }

            // After the fallback loop `difficulty` names the list actually used, which may be
            // empty only when it is BEGINNER.
            final List<SessionDefinitionNode> nodes = difficultyNodes.get(difficulty);
            if (nodes != null) {
                for (final SessionDefinitionNode node : nodes) {
                    // The resolved difficulty, not the requested one, is passed down, so nested
                    // difficulty blocks start their own fallback from it.
                    node.createSessionRecurse(context, duration, repetitionOption, difficulty, sidePointer, breathDurationPointer, dynamicStatePointer, moves, variableHoldIndex, songs, songStartIndexArray);
                }
            }
        }

        /**
         * Same fallback as the playback pass, so the outline shows the branch that playback would
         * use.
         */
        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            while (difficulty != DifficultyType.BEGINNER
                    && (difficultyNodes.get(difficulty) == null || !(difficultyNodes.get(difficulty).size() > 0))) {
                if (difficulty == DifficultyType.INTERMEDIATE) {
                    difficulty = DifficultyType.BEGINNER;
                } else if (difficulty == DifficultyType.EXPERT) {
                    difficulty = DifficultyType.INTERMEDIATE;
                } else {
                    Log.e(getClass().getSimpleName(), "Unknown difficulty: " + difficulty);
                    break;
                }
            }

            final List<SessionDefinitionNode> nodes = difficultyNodes.get(difficulty);
            if (nodes != null) {
                for (final SessionDefinitionNode node : nodes) {
                    node.createSessionPrintLayoutRecurseWithDuration(context, duration, repetitionOption, difficulty, sidePointer, breathDurationPointer, dynamicStatePointer, items, variableHoldIndex, songs, songStartIndexArray, depth, lastMusicNodePointer, lastTempoNodePointer);
                }
            }
        }
    }

    /**
     * Sets the shared dynamic state that each later `SessionMove` receives at construction.
     */
    public static class NodeDynamicState extends SessionDefinitionNode {
        private final DynamicState state;

        public NodeDynamicState() {
            this(DynamicState.NORMAL);
        }

        public NodeDynamicState(DynamicState state) {
            super();
            this.state = state;
        }

        public DynamicState getState() {
            return state;
        }

        /**
         * Entries already built keep their state; only nodes expanded afterwards are affected.
         */
        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            dynamicStatePointer[0] = state;
        }

        /**
         * The print layout ignores dynamic state, so this pass does nothing.
         */
        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
        }
    }

    /**
     * Marks where a song begins: during playback it records the song and the index of the next
     * entry, and in the print pass it becomes the pending music node for the next item.
     */
    public static class NodeMusic extends SessionDefinitionNode {
        private final MusicEntry musicEntry;

        public NodeMusic(MusicEntry musicEntry) {
            super();
            this.musicEntry = musicEntry;
        }

        public MusicEntry getMusicEntry() {
            return musicEntry;
        }

        /**
         * Same class is required first, then the entries are compared with `MusicEntry.equals`.
         */
        @Override
        boolean isEqualToNode(SessionDefinitionNode node) {
            if (!super.isEqualToNode(node)) {
                return false;
            }
            NodeMusic otherNode = (NodeMusic) node;
            return musicEntry.equals(otherNode.musicEntry);
        }

        @Override
        void createSessionRecurse(Context context, DurationType duration, int repetitionOption,
                                  DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                  DynamicState[] dynamicStatePointer, List<SessionMove> moves, List<Integer> variableHoldIndex,
                                  List<MusicEntry> songs, List<Integer> songStartIndexArray) {
            // The start is the index the next entry will get, e.g. after four entries the song
            // starts at 4; a music node first in the session starts at 0.
            songStartIndexArray.add(moves.size());
            songs.add(musicEntry);
        }

        /**
         * No song lists are filled here; the node is only remembered for the next pose or move
         * item.
         */
        @Override
        void createSessionPrintLayoutRecurseWithDuration(Context context, DurationType duration, int repetitionOption,
                                                         DifficultyType difficulty, Side[] sidePointer, float[] breathDurationPointer,
                                                         DynamicState[] dynamicStatePointer,
                                                         List<SessionPrintLayout.Item> items, List<Integer> variableHoldIndex,
                                                         List<MusicEntry> songs, List<Integer> songStartIndexArray, int depth,
                                                         SessionDefinitionNode[] lastMusicNodePointer, SessionDefinitionNode[] lastTempoNodePointer) {
            // A second music node before any item replaces the first, so only the later one is
            // attached.
            lastMusicNodePointer[0] = this;
        }
    }
}
