package io.selmelor.wovnapp.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** source -> language -> [TranslationData2] */
class TranslationMap extends HashMap<String, Map<String, List<TranslationData2>>> {}
