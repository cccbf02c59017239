/* Shared by the app's pages (V4/start.html and the control pages): element helpers, the log,
   and call(), which calls the AppJS bridge and logs the call and its answer. */
function $(id){return document.getElementById(id)}
function v(id){return $(id).value}
function n(id){return parseInt($(id).value,10)||0}
function el(tag,txt){var e=document.createElement(tag);if(txt!=null)e.textContent=txt;return e}
function log(s){var L=$('log');L.textContent=new Date().toTimeString().slice(0,8)+' '+s+'\n'+L.textContent.slice(0,20000)}
function show(r){if(r!==undefined)$('out').textContent=String(r);return r}
function fmt(a){return Array.prototype.map.call(a,function(x){return JSON.stringify(x)}).join(',')}
function note(s){var e=$('note');e.textContent=s;e.style.display='block'}
function call(m){
  var a=Array.prototype.slice.call(arguments,1);
  if(!window.AppJS||typeof AppJS[m]!='function'){note('AppJS.'+m+' is not available (not running inside the app).');log('skip AppJS.'+m+'('+fmt(a)+')');return}
  try{var r=AppJS[m].apply(AppJS,a);log('AppJS.'+m+'('+fmt(a)+')'+(r===undefined?'':' -> '+r));return r}
  catch(e){log('AppJS.'+m+' error: '+e);note('AppJS.'+m+' failed: '+e)}
}
/* base64 -> byte length and first bytes in hex */
function b64info(b){try{var s=atob(b||''),h=[];for(var i=0;i<s.length&&i<16;i++)h.push(('0'+s.charCodeAt(i).toString(16)).slice(-2));return s.length+' bytes'+(h.length?' ['+h.join(' ')+(s.length>16?' ...':'')+']':'')}catch(e){return 'invalid base64'}}
function got(name,args){log(name+'('+fmt(args)+')')}
