/* Shared helpers of the merchant tool pages (growth275, merchant277, ops279, withdraw244). */
function $(id) { return document.getElementById(id); }
function el(tag, cls, txt) { var e = document.createElement(tag); if (cls) e.className = cls; if (txt != null) e.textContent = String(txt); return e; }
function add(parent, tag, cls, txt) { return parent.appendChild(el(tag, cls, txt)); }
function btn(parent, text, cls, fn) { var b = add(parent, 'button', cls || '', text); b.type = 'button'; b.onclick = fn; return b; }
function ms(v) { var t = typeof v === 'number' ? v : Date.parse(v); return isNaN(t) ? 0 : t; }
function when(v) {
  var t = ms(v); if (!t) return '';
  var d = new Date(t);
  function p(x) { return (x < 10 ? '0' : '') + x; }
  return p(d.getDate()) + '/' + p(d.getMonth() + 1) + '/' + d.getFullYear() + ' ' + p(d.getHours()) + '.' + p(d.getMinutes());
}
function rupiah(n) {
  var v = Math.round(Number(n) || 0), s = String(Math.abs(v)).replace(/\B(?=(\d{3})+(?!\d))/g, '.');
  return (v < 0 ? '-Rp ' : 'Rp ') + s;
}
function say(text, ok) { var m = $('msg'); m.textContent = text; m.className = 'msg ' + (ok ? 'ok' : 'err'); }
function quiet() { $('msg').className = 'msg hidden'; }
function list(d, key) { return d && Array.isArray(d[key]) ? d[key] : []; }
