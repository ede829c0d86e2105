// Stand-in for the Azure Speech SDK's ResultReason (see SpeechConfig).
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    RecognizedSpeech,
    RecognizedKeyword
}
