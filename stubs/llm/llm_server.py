#!/usr/bin/env python3
"""Stand-in for the LLM services the toolkit's AI providers call, none of which can be reached here:
OpenAI-style APIs (POST .../chat/completions with text, images and tools, .../responses,
.../images/edits, .../audio/transcriptions), Gemini (POST .../models/<model>:generateContent),
Ollama (POST /api/generate, /api/chat), Anthropic (POST /v1/messages) and the Copilot model
catalogue (GET .../models). There is no model behind it: every answer is computed from the request.

- a plain question gets a short text made of the first words of the last user message and the
  count of images it carried;
- with tools, the first turns call each offered page-reading tool once (get_dom, get_candidates, get_har);
  once a tool result is in the conversation, the terminal tool is called with arguments taken from
  that result (for a heal: the tag and id or text of the candidate closest to the failed criteria
  of the prompt); after the terminal tool's result, a short text ends the turn;
- a request for JSON verdicts gets a neutral verdict for every finding or test it names, every
  numbered candidate of a picture as a match, and empty lists of alerts or boxes;
- an image edit returns the image it was given, a transcription the size of the audio.
Usage counts are the character counts of the request and of the answer.

    python3 stubs/llm/llm_server.py <port>
"""
import base64, difflib, json, re, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

READERS = ("get_dom", "get_candidates", "get_har")
TERMINALS = ("propose_selector", "report_finding", "propose_target_element")
models_seen = []


def words(text, n=8):
    w = (text or "").split()
    return " ".join(w[:n]) + (" ..." if len(w) > n else "")


def parts_text(content):
    """Text and image count of a message content in any of the wire forms."""
    if content is None:
        return "", 0
    if isinstance(content, str):
        return content, 0
    text, images = [], 0
    for p in content if isinstance(content, list) else [content]:
        if not isinstance(p, dict):
            continue
        t = p.get("type")
        if t in ("text", "input_text", "output_text") or (t is None and "text" in p):
            text.append(p.get("text") or "")
        elif t in ("image", "image_url", "input_image") or "inline_data" in p or "inlineData" in p:
            images += 1
    return "\n".join(text), images


def conversation(path, body):
    """The request as (system, turns, tools): turns are (kind, text, images) with kind user, call or result."""
    turns, tools = [], []
    system = body.get("system") or body.get("instructions") or ""
    if isinstance(system, list):
        system = parts_text(system)[0]
    for t in body.get("tools") or []:
        f = t.get("function", t)
        tools.append((f.get("name"), f.get("description") or "", f.get("parameters") or f.get("input_schema") or {}))
    if path.endswith("/api/generate"):
        turns.append(("user", body.get("prompt", ""), len(body.get("images") or [])))
    if "contents" in body:
        for c in body["contents"]:
            turns.append(("user",) + parts_text(c.get("parts")))
    for m in body.get("messages") or body.get("input") or []:
        role, content = m.get("role"), m.get("content")
        if m.get("type") == "function_call":
            turns.append(("call", m.get("name"), 0))
        elif m.get("type") == "function_call_output":
            turns.append(("result", m.get("output") or "", 0))
        elif role == "system":
            system += parts_text(content)[0]
        elif role == "tool":
            turns.append(("result", parts_text(content)[0], 0))
        elif role == "assistant":
            for c in m.get("tool_calls") or []:
                turns.append(("call", c.get("function", {}).get("name"), 0))
            for b in content if isinstance(content, list) else []:
                if b.get("type") == "tool_use":
                    turns.append(("call", b.get("name"), 0))
        elif isinstance(content, list) and any(isinstance(b, dict) and b.get("type") == "tool_result" for b in content):
            for b in content:
                if b.get("type") == "tool_result":
                    turns.append(("result", parts_text(b.get("content"))[0], 0))
        else:
            text, images = parts_text(content)
            turns.append(("user", text, images + len(m.get("images") or [])))
    return system, turns, tools


def candidates(result):
    """Elements named in a tool result: (tag, id, text) from JSON objects, Java maps or HTML."""
    found = []
    try:
        data = json.loads(result)
        stack = [data]
        while stack:
            o = stack.pop(0)
            if isinstance(o, list):
                stack.extend(o)
            elif isinstance(o, dict):
                attrs = o.get("attrs") or o.get("attributes") or {}
                attrs = dict(a for a in attrs if len(a) == 2) if isinstance(attrs, list) else attrs
                if o.get("tag"):
                    found.append((str(o["tag"]).upper(), o.get("id") or attrs.get("id") or "", str(o.get("text") or "").strip()))
                stack.extend(v for v in o.values() if isinstance(v, (list, dict)))
    except ValueError:
        for chunk in re.findall(r"\{([^{}]*\btag=[^{}]*)\}", result):  # a Java list of maps: [{tag=button, id=go, ...}]
            field = lambda k: (re.search(r"(?:^|, )%s=([^,]*)" % k, chunk) or [None, ""])[1].strip()
            found.append((field("tag").upper(), "" if field("id") == "null" else field("id"), field("text")))
        for tag, attrs, text in re.findall(r"<([a-zA-Z][\w-]*)\b([^>]*)>([^<]*)", result):
            if tag.lower() not in ("html", "head", "body", "script", "style", "meta", "link", "title"):
                ident = re.search(r"\bid\s*=\s*[\"']([^\"']*)", attrs)
                found.append((tag.upper(), ident.group(1) if ident else "", text.strip()))
    return [c for c in found if c[1] or c[2]]


def best(cands, prompt):
    """The candidate closest to the failed selector of the prompt (TAG [key = value, ...]), else to its words."""
    failed = re.search(r"\b([A-Z][A-Z0-9]*)\s*\[([^\]]*)\]", prompt)
    tag, wanted = (failed.group(1), " ".join(re.findall(r"=\s*([^,]+)", failed.group(2)))) if failed else ("", prompt[:400])

    def score(c):
        return (c[0] == tag) + max(difflib.SequenceMatcher(None, wanted.lower(), (v or "").lower()).ratio() for v in c[1:])
    return max(cands, key=score) if cands else None


def arguments(schema, cand, note):
    props, required = schema.get("properties") or {}, schema.get("required") or []
    args = {}
    for k, p in props.items():
        if k not in required and k not in ("tag", "criteria", "css_selector"):
            continue
        if "enum" in p:
            args[k] = p["enum"][0]
        elif k == "tag" and cand:
            args[k] = cand[0]
        elif k == "criteria" and cand:
            args[k] = {"id": cand[1]} if cand[1] else {"text": cand[2]}
        elif k == "css_selector" and cand:
            args[k] = "#" + cand[1] if cand[1] else cand[0].lower()
        else:
            args[k] = {"boolean": False, "number": 0, "integer": 0, "object": {}, "array": []}.get(p.get("type"), note)
    return args


def verdicts(system, user):
    """A neutral JSON answer to the JSON example the prompt asks for, or None when it asks for none."""
    prompt = system + "\n" + user
    at = prompt.find("JSON")
    m = re.search(r"[\[{]", prompt[at:]) if at >= 0 else None
    if not m:
        return None
    example = prompt[at + m.start():]
    keys = re.findall(r'"(\w+)"\s*:', example[:600])
    if example.startswith("["):
        found = re.findall(r"^\[(\d+)\][^\n]*\n(?:.*\n)*?\s*severity[^:]*:\s*(\w+)", user, re.M)
        return [{"id": int(i), "verdict": "needs_review", "severity_revised": sev, "confidence": 0.5,
                 "reason": "Not judged by the stand-in."} for i, sev in found]
    if not keys:
        return None
    if "test" in keys:
        tests = list(dict.fromkeys(re.findall(r"(?<![\d.])(\d{1,2}\.\d{1,2}\.\d{1,2})(?![\d.])", user)))
        row = lambda t: dict({"test": t, "verdict": "UNSURE", "elements": [], "reason": "Not judged by the stand-in."},
                             **({"agree": True} if "agree" in keys else {}))
        return {keys[0]: [row(t) for t in tests]}
    if re.match(r'\{\s*"\w+"\s*:\s*\[', example):
        # numbered candidates shown in a picture: every one of them is taken, as no picture is judged
        shown = re.search(r"(\d+) candidate", user)
        return {keys[0]: list(range(1, int(shown.group(1)) + 1)) if shown else []}
    return {k: False if re.search('"%s"\\s*:\\s*(true|false)' % k, example) else "Not judged by the stand-in." for k in keys}


def decide(system, turns, tools):
    """('text', text) or ('tool', name, args)."""
    users = [t for t in turns if t[0] == "user"]
    last = users[-1] if users else ("user", "", 0)
    calls = [t[1] for t in turns if t[0] == "call"]
    results = [t[1] for t in turns if t[0] == "result"]
    if tools:
        names = [t[0] for t in tools]
        terminal = next((t for n in TERMINALS for t in tools if t[0] == n), None) or next(
            (t for t in tools if re.search(r"\bterminal\b", t[1], re.I) and t[0] not in READERS), None)
        reader = next((t for t in tools if t[0] in READERS and t[0] not in calls), None)
        if terminal and terminal[0] in calls:
            return "text", "Done: %s answered %s" % (terminal[0], words(results[-1] if results else "", 12))
        if reader:
            return "tool", reader[0], {}
        if terminal:
            cand = best([c for r in results for c in candidates(r)], users[0][1] if users else "")
            note = "From %s: %s" % (calls[-1] if calls else "the prompt", words(results[-1] if results else last[1], 12))
            return "tool", terminal[0], arguments(terminal[2], cand, note)
        if names and not results:
            return "tool", names[0], {}
    v = verdicts(system, last[1])
    if v is not None:
        return "text", json.dumps(v)
    return "text", "You asked: %s (%d image(s))" % (words(last[1]), last[2])


class Llm(BaseHTTPRequestHandler):

    def answer(self, body, code=200):
        data = json.dumps(body, separators=(",", ":")).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.rstrip("/").endswith("/models"):
            return self.answer({"data": [{"id": m, "model_picker_category": "versatile", "policy": {"state": "enabled"},
                                          "capabilities": {"supports": {"tool_calls": True}},
                                          "supported_endpoints": ["/chat/completions"]} for m in models_seen]})
        self.answer({"error": {"message": "no such path: " + self.path}}, 404)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0]
        size = len(raw)
        if "multipart/form-data" in (self.headers.get("Content-Type") or ""):
            return self.multipart(path, raw)
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            return self.answer({"error": {"message": "the body is not JSON"}}, 400)
        if body.get("model") and body["model"] not in models_seen:
            models_seen.append(body["model"])
        if path.endswith(":generateContent") and "IMAGE" in json.dumps(body.get("generationConfig", {})):
            inline = next((p.get("inline_data") or p.get("inlineData") for c in body["contents"] for p in c["parts"]
                           if "inline_data" in p or "inlineData" in p), None)
            return self.answer({"candidates": [{"content": {"role": "model", "parts": [{"inlineData": inline}]}}],
                                "usageMetadata": {"promptTokenCount": size, "candidatesTokenCount": len(inline["data"])}})
        system, turns, tools = conversation(path, body)
        audio = [p["input_audio"].get("data") or "" for m in body.get("messages") or [] if isinstance(m.get("content"), list)
                 for p in m["content"] if isinstance(p, dict) and p.get("type") == "input_audio"]
        kind, *rest = ("text", "audio of %d bytes" % len(base64.b64decode(audio[-1]))) if audio else decide(system, turns, tools)
        text = rest[0] if kind == "text" else None
        name, args = (rest[0], rest[1]) if kind == "tool" else (None, None)
        out = len(text or json.dumps(args))
        call_id = "call_%d" % (time.time_ns() % 10 ** 12)
        if path.endswith("/chat/completions"):
            message = {"role": "assistant", "content": text}
            if name:
                message["tool_calls"] = [{"id": call_id, "type": "function", "function": {"name": name, "arguments": json.dumps(args)}}]
            self.answer({"id": call_id, "object": "chat.completion", "model": body.get("model"),
                         "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if name else "stop"}],
                         "usage": {"prompt_tokens": size, "completion_tokens": out, "total_tokens": size + out}})
        elif path.endswith("/responses"):
            item = ({"type": "function_call", "call_id": call_id, "name": name, "arguments": json.dumps(args)} if name else
                    {"type": "message", "role": "assistant", "content": [{"type": "output_text", "text": text}]})
            self.answer({"id": call_id, "object": "response", "status": "completed", "output": [item],
                         "usage": {"input_tokens": size, "output_tokens": out}})
        elif path.endswith("/api/generate"):
            self.answer({"model": body.get("model"), "response": text, "done": True, "prompt_eval_count": size, "eval_count": out})
        elif path.endswith("/api/chat"):
            message = {"role": "assistant", "content": text or ""}
            if name:
                message["tool_calls"] = [{"function": {"name": name, "arguments": args}}]
            self.answer({"model": body.get("model"), "message": message, "done": True, "prompt_eval_count": size, "eval_count": out})
        elif path.endswith("/v1/messages"):
            block = {"type": "tool_use", "id": call_id, "name": name, "input": args} if name else {"type": "text", "text": text}
            self.answer({"id": call_id, "type": "message", "role": "assistant", "model": body.get("model"), "content": [block],
                         "stop_reason": "tool_use" if name else "end_turn", "usage": {"input_tokens": size, "output_tokens": out}})
        elif path.endswith(":generateContent"):
            self.answer({"candidates": [{"content": {"role": "model", "parts": [{"text": text}]}}],
                         "usageMetadata": {"promptTokenCount": size, "candidatesTokenCount": out}})
        else:
            self.answer({"error": {"message": "no such path: " + path}}, 404)

    def multipart(self, path, raw):
        boundary = self.headers["Content-Type"].split("boundary=")[1].strip('"').encode()
        fields = {}
        for part in raw.split(b"--" + boundary):
            head, _, value = part.partition(b"\r\n\r\n")
            named = re.search(rb'name="([^"]+)"', head)
            if named:
                fields[named.group(1).decode()] = value[:-2] if value.endswith(b"\r\n") else value
        if path.endswith("/images/edits") and "image" in fields:
            data = base64.b64encode(fields["image"]).decode()
            return self.answer({"created": int(time.time()), "data": [{"b64_json": data}],
                                "usage": {"input_tokens": len(raw), "output_tokens": len(data)}})
        if path.endswith("/audio/transcriptions") and "file" in fields:
            text = "audio of %d bytes" % len(fields["file"])
            return self.answer({"text": text, "usage": {"input_tokens": len(raw), "output_tokens": len(text)}})
        self.answer({"error": {"message": "no such form path: " + path}}, 404)

    def log_message(self, fmt, *args):
        sys.stderr.write("[llm] " + (fmt % args) + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Llm)
    print("llm stand-in on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
