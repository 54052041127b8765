// Shared by the bundled college pages: the query the app passes and the API calls they make.

// The app passes the URL-encoded JSON {"token": "...", ...} as the whole query; no query means no user.
function query() {
  var q = location.search ? location.search.substring(1) : "";
  if (!q) return {};
  try { return JSON.parse(decodeURIComponent(q)); } catch (e) { return {}; }
}

// The college routes on the app's API host.
var API = "https://api.example/client2/v2/college/";

// Calls a college route with the user's token; done(answer) gets the server's JSON answer
// ({code, msg, data}), or code -1 when the server can't be reached.
function api(route, params, token, done) {
  var body = "access-token=" + encodeURIComponent(token || "");
  for (var k in params) body += "&" + k + "=" + encodeURIComponent(params[k]);
  var xhr = new XMLHttpRequest();
  xhr.open("POST", API + route);
  xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
  xhr.onload = function () {
    try { done(JSON.parse(xhr.responseText)); } catch (e) { done({ code: -1, msg: "服务器错误" }); }
  };
  xhr.onerror = function () { done({ code: -1, msg: "网络不给力" }); };
  xhr.send(body);
}
