package io.selmelor.wovnapp.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** source -> language -> [TranslationEntry] */
class TranslationMap extends HashMap<String, Map<String, List<TranslationEntry>>> {}
