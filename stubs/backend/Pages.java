// Part of the stand-in backend (StandInBackend.java), a replacement for the app's web backend.
package backend;

import java.util.List;

/** The few HTML pages of the stand-in backend: the video player, the moderation panel, OAuth and site pages. */
final class Pages {
    private Pages() {
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String layout(String title, String body) {
        return "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
            + "<style>body{font-family:sans-serif;margin:16px;color:#222}a.button,button{display:inline-block;padding:10px 16px;"
            + "margin:4px 0;background:#2962ff;color:#fff;border:0;border-radius:6px;text-decoration:none}"
            + "li{margin:6px 0}</style></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /**
     * The YouTube/RuTube task page: the video plays in an iframe, watch time counts only while the
     * app shows the page, and each second the page reports it to the heartbeat API, which credits the
     * reward. On completion the page hands the app its dalvefen://task-complete signal.
     */
    static String player(String type, String title, String embedUrl, int taskId, int visitId, String token, int timer, String heartbeatUrl) {
        String script = "<script>(function(){"
            + "var type=" + jsString(type) + ",task=" + taskId + ",visit=" + visitId + ",token=" + jsString(token) + ",hb=" + jsString(heartbeatUrl) + ";"
            + "var started=false,done=false,busy=false,active=0,last=0,visible=true;"
            + "var info=document.getElementById('info');"
            + "function showing(){return visible&&window.__DALVEFEN_APP_VISIBLE!==false&&document.visibilityState!=='hidden';}"
            + "window.dalvefenSetAppVisibility=function(v){visible=!!v;};"
            + "function tick(){var now=Date.now();if(started&&!done&&showing()&&last){active+=Math.min(now-last,2000);}last=now;"
            + "if(!started||done||busy)return;busy=true;var x=new XMLHttpRequest();x.open('POST',hb);"
            + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
            + "x.onload=function(){busy=false;try{var r=JSON.parse(x.responseText);"
            + "if(r.completed){done=true;info.textContent=r.message;setTimeout(function(){location.href='dalvefen://task-complete?type='+encodeURIComponent(type);},500);}"
            + "else if(r.ok){info.textContent='Осталось: '+r.remaining+' сек.';}else{info.textContent=r.message;if(r.error==='bad_signature'||r.error==='not_auth')done=true;}"
            + "}catch(e){info.textContent='Ошибка связи';}};x.onerror=function(){busy=false;};"
            + "x.send('id='+task+'&visit='+visit+'&token='+encodeURIComponent(token)+'&active_ms='+active);}"
            + "document.getElementById('start').onclick=function(){var f=document.getElementById('video');"
            + "if(!f.src)f.src=f.getAttribute('data-src');started=true;last=Date.now();this.style.display='none';info.textContent='Осталось: '+" + timer + "+' сек.';};"
            + "setInterval(tick,1000);})();</script>";
        return layout(title,
            "<iframe id=\"video\" width=\"100%\" height=\"220\" frameborder=\"0\" allow=\"autoplay; encrypted-media\" allowfullscreen data-src=\""
                + esc(embedUrl) + "\"></iframe><p>Время просмотра: " + timer + " сек.</p>"
                + "<button id=\"start\">Начать просмотр</button><p id=\"info\"></p>" + script);
    }

    private static String jsString(String text) {
        StringBuilder out = new StringBuilder("'");
        for (char c : text.toCharArray()) {
            if (c == '\'' || c == '\\' || c == '<' || c == '>' || c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('\'').toString();
    }

    /** The web moderation panel: each queue with its campaigns and their links. */
    static String moder(List<String[]> queues) {
        StringBuilder body = new StringBuilder();
        for (String[] queue : queues) {
            body.append("<h3>").append(esc(queue[0])).append("</h3><ul>");
            if (queue.length == 1) body.append("<li>Очередь пуста</li>");
            for (int i = 1; i + 1 < queue.length; i += 2) {
                body.append("<li><a href=\"").append(esc(queue[i + 1])).append("\">").append(esc(queue[i])).append("</a></li>");
            }
            body.append("</ul>");
        }
        return layout("Модерация", body.toString());
    }

    /** The stand-in's TikTok consent page: the user names the TikTok account to link, or declines. */
    static String tiktokConsent(String state, String login) {
        return layout("Вход через TikTok",
            "<p>Приложение Dalvefen запрашивает доступ к профилю TikTok для аккаунта " + esc(login) + ".</p>"
                + "<form method=\"get\" action=\"/oauth/tiktok/callback\"><input type=\"hidden\" name=\"state\" value=\"" + esc(state) + "\">"
                + "<p><input name=\"username\" placeholder=\"Имя пользователя TikTok\"></p>"
                + "<button type=\"submit\" name=\"code\" value=\"granted\">Разрешить</button></form>"
                + "<p><a class=\"button\" href=\"/oauth/tiktok/callback?state=" + esc(state) + "&amp;error=access_denied\">Отклонить</a></p>");
    }
}
