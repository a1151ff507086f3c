<!DOCTYPE html>
<#-- The help page: the routes, their options, the run states and the configuration. -->
<#macro show value><#if value?is_string || value?is_number>${value}<#elseif value?is_enumerable><#list value as element><@show element/><#sep>, </#list><#elseif value?is_hash_ex><#list value?keys as key>${key}: <@show value[key]/><#sep>; </#list><#else>${value?string}</#if></#macro>
<html>
<head>
  <meta charset="UTF-8">
  <title>VerifierCloud - help</title>
</head>
<body>
<h1>VerifierCloud web client</h1>

<h2>Routes</h2>
<ul>
  <li>GET <a href="${paths.runs}">${paths.runs}</a>: the submission page</li>
  <li>POST ${paths.runs} (form or multipart): submits a run; text/plain answers the run id,
    text/html redirects to the state page. POST ${paths.runs}premium_priority submits with premium priority.</li>
  <li>GET ${paths.runs}&lt;id&gt;/state: the state of a run (text/plain or text/html)</li>
  <li>GET ${paths.runs}&lt;id&gt;/result: the result of a finished run as zip</li>
  <li>DELETE ${paths.runs}&lt;id&gt;: stops a run and forgets it</li>
  <li>GET ${paths.tool}: the tool at a revision as zip</li>
  <li>GET <a href="${paths.masterSummary}">${paths.masterSummary}</a>: the state of the VerifierCloud</li>
</ul>

<h2>Submission options</h2>
<ul>
<#list help.submitOptions as option>
  <li>${option}</li>
</#list>
</ul>

<h2>Tool download options</h2>
<ul>
<#list help.toolDownloadOptions as option>
  <li>${option}</li>
</#list>
</ul>

<h2>Run states</h2>
<ul>
<#list help.runStates as state>
  <li>${state}</li>
</#list>
</ul>

<h2>Configuration</h2>
<table>
<#list help.configuration?keys as key>
  <tr><td>${key}</td><td><@show help.configuration[key]/></td></tr>
</#list>
</table>
</body>
</html>
