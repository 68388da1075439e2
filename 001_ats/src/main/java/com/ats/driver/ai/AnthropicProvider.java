package com.ats.driver.ai;

public class AnthropicProvider extends AbstractAiProvider {

	public AnthropicProvider(String label, String model, String apiKey, String apiUrl, int maxIterations, String lang) {
		super("anthropic", label, model, apiKey, apiUrl, maxIterations, lang);
	}

	public AiRequestResult sendRequest(String systemPrompt, String userPrompt, String screenshotBase64, String domContent, String overrideModel, String overrideBaseUrl) throws AiProviderException {
		throw new UnsupportedOperationException("not written yet");
	}
}
