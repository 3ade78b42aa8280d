#!/usr/bin/env python3
"""Stand-in for the school server, which can't be had here: a small working replacement that serves the
endpoints the parent app posts to (LOAD_SCHOOLS, LOGIN, BRANCHES, CATEGORIES, RAISE_ISSUE) from its data file,
checks what it is sent, and keeps in memory the devices students log in on and the issues raised.

    python3 stubs/school_server.py [--port 8085] [--data stubs/school_data.json]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class School:
    def __init__(self, data):
        self.data = data
        self.issues = []

    def school(self, school_id):
        return next((s for s in self.data["schools"] if s["school_id"] == school_id), None)

    def brief(self, school):
        return {"school_id": school["school_id"], "school_name": school["school_name"]}

    def load_schools(self, body):
        schools = [self.brief(s) for s in self.data["schools"]]
        return {"status": "success", "count": str(len(schools)), "schools": schools}

    def login(self, body):
        reg_id = str(body.get("reg_id", "")).lower()
        student = next((s for s in self.data["students"] if s["reg_id"].lower() == reg_id), None)
        if student is None:
            return {"status": "failed", "message": "Invalid Reg ID"}
        if student["school_id"] != body.get("school_id"):
            return {"status": "failed", "message": "Student not found in this school"}
        if student["password"] != body.get("password"):
            return {"status": "failed", "message": "Invalid Password"}
        if not student["active"]:
            return {"status": "failed", "message": "inactive", "contact": self.school(student["school_id"])["contact"]}
        device = body.get("gcm_id", "")
        if student["device"] is not None and student["device"] != device:
            return {"status": "failed", "message": "already logged in"}
        student["device"] = device
        keys = ("first_name", "school_id", "class_id", "user_type", "student_id", "image")
        return {"status": "success", "student_details": [{k: student[k] for k in keys}]}

    def branches(self, body):
        ids = self.data["branches"].get(body.get("package_name"), [])
        return {"schools": [self.brief(self.school(i)) for i in ids] or None}

    def categories(self, body):
        return {"category_details": self.data["categories"].get(body.get("school_id"), [])}

    def raise_issue(self, body):
        school_id, student_id = body.get("school_id"), body.get("student_id")
        if not any(s["student_id"] == student_id and s["school_id"] == school_id for s in self.data["students"]):
            return {"status": "failed", "message": "Student not found in this school"}
        if not any(c["id"] == body.get("id") for c in self.data["categories"].get(school_id, [])):
            return {"status": "failed", "message": "Please select a type of issue"}
        if not str(body.get("description", "")).strip():
            return {"status": "failed", "message": "Description cannot be empty"}
        self.issues.append({k: body[k] for k in ("id", "student_id", "school_id", "description")})
        return {"status": "success", "issue_id": str(len(self.issues))}


def handler(school):
    routes = {"/load_schools": school.load_schools, "/login": school.login, "/branches": school.branches,
              "/categories": school.categories, "/raise_issue": school.raise_issue}

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            route = routes.get(self.path)
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                body = None
            if route is None or not isinstance(body, dict):
                self.send_error(404 if route is None else 400)
                return
            answer = json.dumps(route(body)).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(answer)))
            self.end_headers()
            self.wfile.write(answer)

    return Handler


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8085)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "school_data.json"))
    args = parser.parse_args()
    with open(args.data) as f:
        school = School(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(school))
    print("school server stand-in on http://127.0.0.1:%d/" % args.port, flush=True)
    server.serve_forever()
