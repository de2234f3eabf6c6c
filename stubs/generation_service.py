"""Stand-in for generation-service (the LLM gateway), which can't be had here.

POST /api/v1/generation/generate with {system, prompt, maxTokens} answers
{"data": {"content": TEXT}}, TEXT worked out from the prompt by plain text rules:
- an intent prompt ("可选意图列表") gets {primaryIntentCode, confidence, sentiment}, the code whose
  name shares most characters with the latest message;
- a profile prompt ("【字段枚举值】") gets the JSON shape its system prompt lays out, each enumerated
  field holding the listed value found in the conversation (else 未知 with confidence 0).
Standard library only. Port: GENERATION_PORT (default 8086).
"""
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

POSITIVE = ("谢谢", "好的", "不错", "喜欢", "满意", "想报名")
NEGATIVE = ("太贵", "失望", "不满意", "差", "骗", "退款")
LEVEL_SCORES = {"高": 85, "中": 60, "低": 25}


def intent_answer(prompt):
    message = prompt.split("学员最新消息：", 1)[-1].split("\n\n", 1)[0]
    best, best_score = None, -1
    for code, name in re.findall(r"^- (\S+): (.+?) \(", prompt, re.M):
        score = sum(1 for ch in set(name) if ch in message)
        if score > best_score:
            best, best_score = (code, name), score
    if best is None:
        return "无可选意图"
    confidence = round(min(0.95, 0.4 + 0.1 * best_score), 2)
    sentiment = ("NEGATIVE" if any(w in message for w in NEGATIVE)
                 else "POSITIVE" if any(w in message for w in POSITIVE) else "NEUTRAL")
    return json.dumps({"primaryIntentCode": best[0], "confidence": confidence, "sentiment": sentiment},
                      ensure_ascii=False)


def profile_answer(system, prompt):
    profile = json.loads(next(line for line in system.splitlines() if line.startswith("{")))
    conversation = prompt.split("【对话历史】", 1)[-1]
    quotes = re.findall(r"^【学员】 [^\n]*\n(.+)$", conversation, re.M)
    for field, values in re.findall(r"^- (\w+): (.+)$", system, re.M):
        if field not in profile:
            continue
        found = next((v for v in values.split("/") if v != "未知" and v in conversation), None)
        evidence = next((q for q in quotes if found and found in q), "")
        profile[field] = {"value": found or "未知", "confidence": 0.9 if evidence else 0.6 if found else 0,
                          "evidence": evidence}
    level = profile["intentLevel"]["value"]
    profile["intentScore"] = {"value": LEVEL_SCORES.get(level, 0),
                              "confidence": profile["intentLevel"]["confidence"], "evidence": ""}
    profile["summary"] = "学员发言%d条" % len(quotes)
    profile["keyQuotes"] = quotes[:5]
    return json.dumps(profile, ensure_ascii=False)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/v1/generation/generate":
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        system, prompt = body.get("system") or "", body.get("prompt") or ""
        text = profile_answer(system, prompt) if "【字段枚举值】" in system else intent_answer(prompt)
        reply = json.dumps({"data": {"content": text}}, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("GENERATION_PORT", "8086"))), Handler).serve_forever()
