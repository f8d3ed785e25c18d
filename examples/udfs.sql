-- The three Hive functions of this project, loaded as users load them.
ADD JAR target/hadoop-udfs-1.0.0.jar;
CREATE TEMPORARY FUNCTION strip_email_domain AS 'com.velbelix.hive.udfs.StripEmailDomain';
CREATE TEMPORARY FUNCTION update_aggregates AS 'com.velbelix.hive.udfs.UpdateAggregates';
CREATE TEMPORARY FUNCTION week_list AS 'com.velbelix.hive.udtfs.WeekList';

SELECT strip_email_domain('write to bob@example.com or ann@test.org now'),
       strip_email_domain('keep bob@example.museum'),
       strip_email_domain(CAST(NULL AS STRING));

-- replace 1 by 5 in {1, 3}, then add 5 to {1, 3}
SELECT update_aggregates(array(1.0D), array(5.0D), 2.0D, 2.0D, 2);
SELECT a.mean, a.variance, a.count
FROM (SELECT update_aggregates(NULL, array(5.0D), 2.0D, 2.0D, 2) AS a) t;

SELECT week_list(7, '2024-01-01', '2024-01-21');
SELECT t.id, w.start_date, w.stop_date
FROM (SELECT 8 AS id, '2024-01-01' AS start_day, '2024-01-10' AS end_day) t
LATERAL VIEW week_list(t.id, t.start_day, t.end_day) w AS rowid, start_date, stop_date;
