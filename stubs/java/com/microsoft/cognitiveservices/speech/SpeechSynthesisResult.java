// Stand-in for the Azure Speech SDK's SpeechSynthesisResult (see SpeechSynthesizer).
package com.microsoft.cognitiveservices.speech;

public class SpeechSynthesisResult {

    // nothing native is held here
    public void close() {
    }
}
