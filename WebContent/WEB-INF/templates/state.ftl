<!DOCTYPE html>
<#-- The state of one run. -->
<html>
<head>
  <meta charset="UTF-8">
  <title>VerifierCloud - run ${run.id}</title>
</head>
<body>
<h1>Run ${run.id}</h1>
<p>State: <b>${run.state}</b></p>
<#if run.state == "FINISHED">
<p><a href="${paths.runs}${run.id}/result">Download the result</a></p>
</#if>
<p><a href="${paths.runs}">Submit another run</a> | <a href="${paths.help}">Help</a></p>
</body>
</html>
